/*
 * Checks the connect logic straight against the test server, with no screen involved: a 401 leads
 * to one token refresh and a replay, server order follows the pinned zone and the known-bad set,
 * and mapConnStatus turns backend states into the status line. TunnelController is shared, so
 * reset clears it before and after each test. Each test registers its own device, because JUnit
 * builds a new instance for every test.
 */
package app.soldedex.android

import com.cynorio.backend.Tunnel
import com.cynorio.backend.state.ActiveTunnel
import com.cynorio.backend.state.BackendStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ConnStatus
import unnamed.DevicesClient
import unnamed.SitesClient
import unnamed.UnauthorizedException
import unnamed.registerTestDevice
import unnamed.withVpnHost

/** The rules the connect flow decides by: token refresh, server order, bad servers and the status line. */
@RunWith(RobolectricTestRunner::class)
class ConnectRulesTest {
    private val app = RuntimeEnvironment.getApplication() as VpnApplication
    private val session = registerTestDevice()

    @Before
    @After
    fun reset() = TunnelController.clear()

    @Test
    fun expiredTokenIsRefreshedAndTheCallReplayedOnce() = runBlocking {
        // A token the server rejects, paired with a valid refresh token: the first call must get a
        // 401, refresh, and retry.
        AuthStorage.saveSession("expired", session.refreshToken, session.refreshTokenExpiration)
        assertEquals(listOf("example.com"), SitesClient.add("expired", listOf("example.com")).getOrThrow().map { it.domain })
        assertNotEquals("expired", AuthStorage.authToken())
        // The refresh token is spent now: the 401 comes back.
        AuthStorage.saveSession("expired", session.refreshToken, session.refreshTokenExpiration)
        // With the refresh token already used, the refresh fails too, and the call ends as
        // UnauthorizedException instead of retrying.
        assertTrue(DevicesClient.list("expired").exceptionOrNull() is UnauthorizedException)
    }

    @Test
    fun pinnedZoneLeadsTheConfigAndKnownBadServersGoLast() = runBlocking {
        TunnelController.loadServers(session.token).getOrThrow()
        val (de, nl) = TunnelController.servers
        // Pairs the single peer key of the config prepared for the next connect with the zone that
        // config was built for.
        fun configured() = TunnelController.pendingConfig!!.peers.single().publicKey to TunnelController.currentZone
        assertEquals(de.publicKey to "DE", configured())
        TunnelController.selectZone("NL")
        assertEquals(nl.publicKey to "NL", configured())
        TunnelController.selectZone("XX")
        assertEquals(de.publicKey to "DE", configured())
        // Clearing the pin puts DE first again, so the reorder below comes only from the
        // bad-server set, which is filled by reflection because it is private.
        TunnelController.selectZone(null)
        // A server that failed before goes to the back at the next connect (which then fails here without VPN consent).
        @Suppress("UNCHECKED_CAST")
        (TunnelController::class.java.getDeclaredField("knownBadServerIds").apply { isAccessible = true }.get(TunnelController) as MutableSet<String>) += de.id
        assertTrue(TunnelController.connectWithRetry(app, session.token) {}.isFailure)
        // The bad server is moved behind the others rather than dropped, and the pending config
        // already points at NL.
        assertEquals(listOf(nl, de), TunnelController.servers)
        assertEquals(nl.publicKey to "NL", configured())
    }

    @Test
    fun statusLineFollowsTheTunnel() {
        val attempts = mutableListOf<Int>()
        // withVpnHost lets the connect finish; the callback receives each attempt number, and a
        // first-try success reports only 1.
        withVpnHost { TunnelController.connectWithRetry(app, session.token) { attempts += it } }.getOrThrow()
        assertEquals(listOf(1), attempts)
        // Builds a backend status with tunnel 1 in the given state, or with no tunnel at all for
        // null.
        fun status(state: Tunnel.State?) = BackendStatus(listOfNotNull(state?.let { 1 to ActiveTunnel(it, "tun0") }).toMap())
        assertEquals(ConnStatus.Connected(1), mapConnStatus(runBlocking { app.backend.status.first() }, true, false, true))
        // Each row holds the state, then the results with the last argument true and then false:
        // for example, HandshakeFailure gives SearchingServer online but NoInternet offline.
        for ((state, online, offline) in listOf(
            Triple(Tunnel.State.Up.Healthy, ConnStatus.Connected(1), ConnStatus.Connected(1)),
            Triple(Tunnel.State.Up.HandshakeFailure, ConnStatus.SearchingServer, ConnStatus.NoInternet),
            Triple(Tunnel.State.Starting, ConnStatus.Connecting, ConnStatus.NoInternet),
            Triple(Tunnel.State.Stopping, ConnStatus.Disconnecting, ConnStatus.Disconnecting),
            Triple(Tunnel.State.Down, ConnStatus.Connecting, ConnStatus.NoInternet),
            Triple(null, ConnStatus.Connecting, ConnStatus.NoInternet),
        )) {
            assertEquals("$state", listOf(online, offline), listOf(true, false).map { mapConnStatus(status(state), true, false, it) })
        }
        assertEquals(ConnStatus.Disconnected, mapConnStatus(status(Tunnel.State.Up.Healthy), false, false, true))
        // After the disconnect the same healthy input maps to Disconnected, so mapConnStatus also
        // reads state that the disconnect changes.
        runBlocking { TunnelController.disconnect(app) }
        assertEquals(BackendStatus(), runBlocking { app.backend.status.first() })
        val healthy = status(Tunnel.State.Up.Healthy)
        assertEquals(
            listOf(ConnStatus.Disconnected, ConnStatus.Connecting, ConnStatus.NoInternet),
            listOf(mapConnStatus(healthy, true, false, true), mapConnStatus(healthy, true, true, true), mapConnStatus(healthy, true, true, false)),
        )
    }
}
