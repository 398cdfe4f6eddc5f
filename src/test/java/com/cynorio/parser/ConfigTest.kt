/*
 * Checks the quick-config text format in both directions and the Curve25519 key derivation.
 * buildMultiExitConfigText turns server records into text, and Config.parseQuickString parses that
 * text into sections. asQuickString must then give back the same text. A parse error is an
 * IllegalArgumentException whose message names either the line number with its text or the field
 * at fault.
 */
package com.cynorio.parser

import com.cynorio.parser.crypto.Key
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.INERT_ALLOWED_IPS
import unnamed.ServerInfo
import unnamed.buildMultiExitConfigText

/** The quick-config text and Curve25519 keys. */
@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    @Test
    fun twoPeerConfigSurvivesTheRoundTrip() = runBlocking {
        // keys[1] is the interface key, keys[2] and keys[3] are the peers' public keys, and
        // keys[0] is the DE preshared key.
        val keys = List(4) { Key.generatePrivateKey().toBase64() }
        fun server(zone: String, endpoint: String, ipv6: String?, publicKey: String, psk: String?) = ServerInfo(
            id = zone, zone = zone, endpoint = endpoint, ip = "10.8.0.7", ipv6 = ipv6, publicKey = publicKey, presharedKey = psk,
            dns = "1.1.1.1, 8.8.8.8", mtu = 1280, jc = 4, jmin = 40, jmax = 70, s1 = 21, s2 = 37, s3 = 5, s4 = 6,
            h1 = "1001", h2 = "1002", h3 = "1003", h4 = "4294967295",
        )
        val servers = listOf(server("DE", "192.0.2.1:51820", "fd00::7", keys[2], keys[0]), server("NL", "198.51.100.2:443", null, keys[3], null))
        // NL joins as a second peer because its zone has ranges in the map; the second returned
        // value is not needed here.
        val (text, _) = buildMultiExitConfigText(servers, mapOf("NL" to listOf("198.18.1.0/24")), keys[1], "org.example.bank")
        val config = Config.parseQuickString(text)
        // The first server supplies the interface address, IPv4 as /32 and IPv6 as /128, and
        // routes everything. NL keeps its endpoint but gets INERT_ALLOWED_IPS and no preshared
        // key.
        assertEquals(
            Config(
                InterfaceSection(
                    keys[1], "10.8.0.7/32, fd00::7/128", "1.1.1.1, 8.8.8.8", 1280, 4, 40, 70, 21, 37, 5, 6,
                    "1001", "1002", "1003", "4294967295", listOf("org.example.bank"),
                ),
                listOf(
                    PeerSection(keys[2], "0.0.0.0/0, ::/0", "192.0.2.1:51820", keys[0]),
                    PeerSection(keys[3], INERT_ALLOWED_IPS, "198.51.100.2:443", null),
                ),
            ),
            config,
        )
        // Printing the parsed config gives back the built text exactly.
        assertEquals(text, config.asQuickString())
        // The builder does not produce script lists, so they are added by hand to check that they
        // survive a print and a parse.
        val scripted = config.copy(interfaceSection = config.interfaceSection.copy(preUp = listOf("a", "b"), postUp = listOf("c"), preDown = listOf("d"), postDown = listOf("e")))
        assertEquals(scripted, Config.parseQuickString(scripted.asQuickString()))
    }

    @Test
    fun malformedTextFailsNamingTheLine() {
        val good = "[Interface]\nPrivateKey = k\nAddress = 10.0.0.2/32\nDNS = 1.1.1.1\nMTU = 1280\n"
        for ((text, named) in listOf(
            good + "Jc 4\n" to "line 6: Jc 4",
            good + "[Peers]\n" to "line 6: [Peers]",
            good + "Endpoint = 192.0.2.1:51820\n" to "line 6: Endpoint",
            "PrivateKey = k\n" to "line 1: PrivateKey",
            good.replace("1280", "big") to "mtu",
        )) {
            val message = assertThrows(IllegalArgumentException::class.java) { Config.parseQuickString(text) }.message!!
            // The message is passed as the failure text, so a mismatch shows what was thrown.
            assertTrue(message, named in message)
        }
    }

    @Test
    fun publicKeyOfRfc7748TestKey() {
        // RFC 7748 section 6.1, Alice's and Bob's key pairs.
        for ((private, public) in listOf(
            "77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a" to "8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a",
            "5dab087e624a8a4b79e17f8b83800ee66f3bb1292618b6fd1c2f8b27ff88e0eb" to "de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f",
        )) {
            assertEquals(base64(public), Key.generatePublicKey(Key.fromBase64(base64(private))).toBase64())
        }
    }

    /**
     * Each pair of hex digits becomes one byte; toByte wraps values over 127, so ff gives -1.
     */
    private fun base64(hex: String) = java.util.Base64.getEncoder().encodeToString(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
}
