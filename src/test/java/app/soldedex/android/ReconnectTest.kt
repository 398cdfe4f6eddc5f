/*
 * These tests drive the reconnect paths through the real TunnelController and TunnelVpnService
 * under Robolectric. Each test starts from a stored session whose connected flag is set, then
 * triggers a start in one of three ways: from MainActivity, as a system start of the service, or
 * through network callbacks. awaitConnected polls controller state rather than the UI, so it also
 * covers starts with no activity on screen. In the revoke test the order of calls matters: the
 * flag is set again before each restart, so only the revoke can explain the tunnel staying down.
 */
package app.soldedex.android

import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import com.cynorio.backend.service.TunnelVpnService
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import unnamed.withVpnHost

/** Job 8: the countdown at a start after a connected session, the VPN service's starts and revoke, the network coming back. */
class ReconnectTest : MainActivityTest() {
    @Before fun connectedBefore() {
        storeSession(testServer.createAccount())
        AuthStorage.setWasConnected(true)
        // A null prepare result makes VpnService.prepare report that consent was already given, so
        // connects go ahead without a consent activity.
        ShadowVpnService.setPrepareResult(null)
    }

    private fun awaitConnected() = withVpnHost {
        // Polls every 50 ms and stops only when the controller wants a tunnel and no connect is
        // running; withTimeout fails the test after 30 s.
        withTimeout(30_000) { while (!TunnelController.shouldBeConnected || TunnelController.isConnecting()) delay(50) }
    }

    /** The system starts the VPN service with [intent] (null: a sticky restart). */
    private fun systemStart(intent: Intent?) = Robolectric.buildService(TunnelVpnService::class.java).get().apply {
        onCreate()
        // Flags 0 and start id 1, as for a first start; apply returns the service so a test can
        // later call onRevoke on it.
        onStartCommand(intent, 0, 1)
    }

    @Test
    fun aStartAfterAConnectedSessionCountsDownAndConnects() {
        main = startMain()
        // Waits for 3, then 2, then 1, in that order, before looking for the connected state.
        for (s in 3 downTo 1) compose.waitForText("Reconnecting automatically in $s...")
        compose.waitHosting { compose.shows("CONNECTED") }
        assertTrue(AuthStorage.wasConnected())
    }

    @Test
    fun alwaysOnStartAndStickyRestartReconnectButNotAfterARevoke() {
        // The action SERVICE_INTERFACE is the intent the system uses for an always-on start.
        systemStart(Intent(VpnService.SERVICE_INTERFACE))
        awaitConnected()
        runBlocking { TunnelController.disconnect(app) }
        // The flag is set again after the disconnect so the sticky restart has a connected session
        // to resume.
        AuthStorage.setWasConnected(true)
        val service = systemStart(null)
        awaitConnected()
        service.onRevoke()
        assertFalse(TunnelController.shouldBeConnected || AuthStorage.wasConnected())
        // Even with the flag of a connected session back, a restart does not reconnect after the revoke.
        AuthStorage.setWasConnected(true)
        systemStart(null)
        // A reconnect would begin asynchronously, so this negative check waits a fixed half second
        // instead of polling.
        Thread.sleep(500)
        assertFalse(TunnelController.shouldBeConnected || TunnelController.isConnecting())
    }

    @Test
    fun theNetworkComingBackAfterALossReconnects() {
        val network = ShadowNetwork.newInstance(5)
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        // Every registered callback sees the loss first and then the same network coming back.
        callbacks.forEach { it.onLost(network) }
        callbacks.forEach { it.onAvailable(network) }
        awaitConnected()
        assertTrue(AuthStorage.wasConnected())
    }
}
