/*
 * Calls each account-server client against testServer with a device registered by
 * registerTestDevice. Every test has its own code and token, because JUnit builds a new instance
 * per test. Results are compared with what testServer records through serverIds and devices. The
 * tests also check the config text built from ServerInfo and the language switch of the strings.
 */
package unnamed

import app.soldedex.android.testServer
import com.cynorio.parser.Config
import com.cynorio.parser.PeerSection
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account-server clients against testServer, the config text they feed, and the strings. */
@RunWith(RobolectricTestRunner::class)
class ClientTest {
    private val session = registerTestDevice()
    private val token = session.token

    /**
     * Logs the same code in as a second device and returns its login, failing the test on error.
     */
    private fun secondDevice() = runBlocking { AuthClient.verifyCode(session.code, "device-2", "app-2", "key-2") }.getOrThrow()

    @Test
    fun auth() = runBlocking {
        // The code has 16 characters; for an unknown code, the server's message becomes the
        // exception message.
        assertEquals(16, session.code.length)
        assertEquals("DE", session.countryCode)
        assertEquals("Unknown access code", AuthClient.verifyCode("AAAA-BBBB", "d", "a", "k").exceptionOrNull()?.message)
        val login = secondDevice()
        val refreshed = AuthClient.refreshToken(login.refreshToken).getOrThrow()
        assertNotEquals(login.token, refreshed.token)
        // The refresh token works only once: using it a second time is refused as unauthorized.
        assertTrue(AuthClient.refreshToken(login.refreshToken).exceptionOrNull() is UnauthorizedException)
        // testServer reports the loopback address with country DE.
        assertEquals(MeIpResponse("127.0.0.1", "DE"), AuthClient.fetchApparentIp(refreshed.token).getOrThrow())
        assertEquals("DE", AuthClient.fetchRealCountryBypassed(refreshed.token).getOrThrow())
        assertTrue(AuthClient.fetchRealCountryBypassed("stale").exceptionOrNull() is UnauthorizedException)
        val before = testServer.serverIds(session.code)
        // Replacing the NL server keeps the DE id at index 0 and gives index 1 a new id.
        AuthClient.replaceServer(token, "NL", "handshake_timeout").getOrThrow()
        val after = testServer.serverIds(session.code)
        assertEquals(before[0], after[0])
        assertNotEquals(before[1], after[1])
    }

    @Test
    fun devices() = runBlocking {
        val second = secondDevice().token
        // single fails unless exactly one listed device is marked as current.
        val mine = DevicesClient.list(token).getOrThrow().single { it.isCurrent }
        assertEquals("Phone", DevicesClient.rename(token, mine.id, "Phone").getOrThrow().name)
        DevicesClient.setLocale(token, "ru").getOrThrow()
        DevicesClient.reportVersion(token, "1.0.100", "android").getOrThrow()
        val row = testServer.devices(session.code).single { it["id"]!!.jsonPrimitive.content == mine.id }
        // testServer stores each value under its field name in the device row.
        assertEquals(listOf("Phone", "ru", "1.0.100", "android"), listOf("name", "locale", "appVersion", "platform").map { row[it]!!.jsonPrimitive.content })
        // With one slot left the newer device loses it; claiming it back frees the older one.
        testServer.setMaxDevices(session.code, 1)
        assertTrue(ServersClient.fetch(second).exceptionOrNull() is DeviceLimitException)
        DevicesClient.claimSlot(second).getOrThrow()
        // Claiming moves the slot: the second device now fetches both servers, and the first
        // device is refused.
        assertEquals(2, ServersClient.fetch(second).getOrThrow().size)
        assertTrue(ServersClient.fetch(token).exceptionOrNull() is DeviceLimitException)
    }

    @Test
    fun sites() = runBlocking {
        assertEquals(emptyList<SiteInfo>(), SitesClient.list(token).getOrThrow())
        // Domains come back lower-cased, in input order.
        val added = SitesClient.add(token, listOf("Example.com", "news.example.org")).getOrThrow()
        assertEquals(listOf("example.com", "news.example.org"), added.map { it.domain })
        SitesClient.delete(token, added[0].id).getOrThrow()
        assertEquals(listOf(added[1]), SitesClient.list(token).getOrThrow())
        // Deleting the same site again fails with the 404 server-error text.
        assertEquals(EnStrings.serverError(404), SitesClient.delete(token, added[0].id).exceptionOrNull()?.message)
    }

    @Test
    fun serversRangesVersionsPlanAndPushToken() = runBlocking {
        val servers = ServersClient.fetch(token).getOrThrow()
        // Servers come back in the order testServer lists them, DE then NL.
        assertEquals(testServer.serverIds(session.code), servers.map { it.id })
        assertEquals(listOf("DE", "NL"), servers.map { it.zone })
        assertEquals(listOf("198.18.1.0/24"), CountryRangesClient.fetch(token, "NL").getOrThrow())
        assertEquals("1.0.100", AppVersionsClient.fetchLatest("android").getOrThrow().version)
        val plan = TariffClient.fetch(token).getOrThrow()
        assertEquals(listOf("standard", "Standard", "Up to 3 devices"), listOf(plan.type, plan.label, plan.description))
        // For this active plan endAt is set, while lockAt is null.
        assertTrue(plan.active && plan.endAt != null)
        assertNull(plan.lockAt)
        val push = MercureClient.fetchToken(token).getOrThrow()
        // The push URL is the hub path on the same base URL, with one topic for this account.
        assertEquals("$baseUrl/.well-known/mercure", push.mercureUrl)
        assertEquals(1, push.topics.size)
        assertTrue(MercureClient.fetchToken("stale").exceptionOrNull() is UnauthorizedException)
    }

    @Test
    fun configText() = runBlocking {
        val de = server("DE", "localhost:51820").copy(ipv6 = "fd00::2")
        // A single server gives a config with its own address, the excluded app and one peer that
        // routes everything; localhost in the endpoint is resolved to 127.0.0.1.
        val one = Config.parseQuickString(de.toConfigText("priv", "org.example.bank"))
        assertEquals("10.0.0.2/32, fd00::2/128", one.interfaceSection.address)
        assertEquals(listOf("org.example.bank"), one.interfaceSection.excludedApplications)
        assertEquals(listOf(PeerSection("pub-DE", "0.0.0.0/0, ::/0", "127.0.0.1:51820", "psk-DE")), one.peers)
        // Further servers join only when their zone has ranges, and then route nothing.
        val nl = server("NL", "192.0.2.2:51820")
        val us = server("US", "[2001:db8::1]:51820")
        // nl has no ranges and is left out, while us is included after de.
        val (text, included) = buildMultiExitConfigText(listOf(de, nl, us), mapOf("US" to listOf("203.0.113.0/24")), "priv")
        assertEquals(listOf(de, us), included)
        val peers = Config.parseQuickString(text).peers
        assertEquals(listOf("0.0.0.0/0, ::/0", INERT_ALLOWED_IPS), peers.map { it.allowedIps })
        assertEquals("[2001:db8::1]:51820", peers[1].endpoint)
        assertEquals("127.0.0.1", displayEndpoint("localhost:51820"))
        // displayEndpoint drops the port and resolves localhost; an IPv6 endpoint keeps its
        // brackets, both in the peer and in the display.
        assertEquals("[2001:db8::1]", displayEndpoint(us.endpoint))
    }

    @Test
    fun stringsFollowTheLanguage() = runBlocking {
        val stored = mutableListOf<String>()
        // The callback records stored locale choices; initAppLocale does not call it, since only
        // en is recorded later.
        initAppLocale("ru") { stored += it }
        assertSame(RuStrings, strings())
        // Error messages now come from the Russian strings.
        assertEquals("Ошибка сервера (404)", AppVersionsClient.fetchLatest("tv").exceptionOrNull()?.message)
        setAppLocale(AppLocale.EN)
        // setAppLocale reports the English choice through the stored callback.
        assertEquals(listOf("en"), stored)
        assertEquals("Disconnected", ConnStatus.Disconnected.text())
    }

    /**
     * The fields are fixed for every server; id, publicKey and presharedKey carry the zone, for
     * example pub-DE.
     */
    private fun server(zone: String, endpoint: String) = ServerInfo(
        id = "id-$zone", zone = zone, endpoint = endpoint, ip = "10.0.0.2", publicKey = "pub-$zone", presharedKey = "psk-$zone",
        dns = "1.1.1.1", mtu = 1280, jc = 4, jmin = 40, jmax = 70, s1 = 20, s2 = 30, s3 = 0, s4 = 0,
        h1 = "1", h2 = "2", h3 = "3", h4 = "4",
    )
}
