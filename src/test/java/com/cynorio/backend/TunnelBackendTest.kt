/*
 * These tests exercise the tunnel backend held by VpnApplication and the site-peer routing
 * helpers. The first test starts each of the account's two servers as tunnel 1 from a parsed
 * config. It follows backend.status until the expected transport state, then stops the tunnel and
 * expects an empty status. The stop must finish each round because both rounds use tunnel number
 * 1. The second test builds peers from a pool of resolved literal addresses.
 */
package com.cynorio.backend

import app.soldedex.android.TunnelController.SimpleTunnel
import app.soldedex.android.VpnApplication
import app.soldedex.android.testServer
import com.cynorio.backend.model.BackendMode
import com.cynorio.backend.state.BackendStatus
import com.cynorio.parser.Config
import com.cynorio.parser.PeerSection
import com.cynorio.parser.crypto.Key
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ServersClient
import unnamed.registerTestDevice
import unnamed.toConfigText
import unnamed.withVpnHost

@RunWith(RobolectricTestRunner::class)
class TunnelBackendTest {
    @Test
    fun handshakeFollowsTheEndpointAndStopRemovesTheTunnel() {
        val backend = (RuntimeEnvironment.getApplication() as VpnApplication).backend
        val session = registerTestDevice()
        // The account's two servers in listed order; the second is then taken down, so its
        // handshake fails.
        val (live, dead) = runBlocking { ServersClient.fetch(session.token).getOrThrow() }
        testServer.takeDown(dead.id)
        for ((server, state) in listOf(live to Tunnel.State.Up.Healthy, dead to Tunnel.State.Up.HandshakeFailure)) {
            // Each round uses a freshly generated private key.
            val config = runBlocking { Config.parseQuickString(server.toConfigText(Key.generatePrivateKey().toBase64())) }
            val active = withVpnHost {
                backend.start(SimpleTunnel, BackendMode.Vpn(config)).getOrThrow()
                // Right after start, the tunnel is reported as Starting, before any handshake
                // result.
                assertEquals(Tunnel.State.Starting, backend.status.first().activeTunnels[1]?.transportState)
                withTimeout(10_000) { backend.status.first { it.activeTunnels[1]?.transportState == state } }.activeTunnels[1]!!
            }
            // The active config carries only this round's server as its peer.
            assertEquals(listOf(server.publicKey), active.activeConfig!!.peers.map { it.publicKey })
            runBlocking {
                backend.stop(1)
                // After stop, the status equals a default BackendStatus, so no tunnel is left.
                assertEquals(BackendStatus(), backend.status.first())
            }
        }
    }

    @Test
    fun sitePeersCarryOnlyKnownAddresses() = runBlocking {
        val pool = SiteIpPool()
        pool.resolveAll(listOf("192.0.2.9", "2001:db8::5"))
        val base = PeerSection("base", "0.0.0.0/0", "192.0.2.1:51820")
        val known = SiteExit(listOf("192.0.2.9", "2001:db8::5", "192.0.2.9"), PeerSection("a", "0.0.0.0/32", "192.0.2.2:51820"))
        val unknown = SiteExit(listOf("never.resolved.example"), PeerSection("b", "0.0.0.0/32", "192.0.2.3:51820"))
        // The exit whose name never resolved is dropped, and the base peer stays first. The known
        // exit keeps its peer, but its allowed IPs become one /32 or /128 per resolved address,
        // with IPv6 in the long form.
        assertEquals(
            listOf(base, known.peer.copy(allowedIps = "192.0.2.9/32,2001:db8:0:0:0:0:0:5/128")),
            SiteRouter.buildPeers(base, listOf(unknown, known), pool),
        )
    }
}
