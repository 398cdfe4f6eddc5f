/*
 * Drives connecting through MainActivity with Robolectric: the ShadowVpnService prepare result
 * decides whether consent is asked, consent() answers that screen, and waitHosting polls while the
 * VPN service the app asks for is started. Each test makes its own account on the test server and
 * checks screen texts, tunnel state, the log and the server's records. The base class tears the
 * tunnel down afterwards.
 */
package app.soldedex.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Jobs 5, 6, 7 and 15 through MainActivity: consent, battery prompt, connect, retries and replacement, errors, disconnect, health monitor, notifications. */
class ConnectTest : MainActivityTest() {
    /**
     * Collects the text of every posted notification, so an empty list means the VPN notification
     * was removed.
     */
    private fun vpnNotification() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }

    /** Answers the VPN consent screen the app opened. */
    private fun consent(result: Int) = main.onActivity {
        // The consent screen is the activity the app started for a result; on OK, a null prepare
        // result lets the next prepare pass without asking again.
        val asked = shadowOf(it).nextStartedActivityForResult
        if (result == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        shadowOf(it).receiveResult(asked.intent, result, null)
    }

    @Test
    fun powerButtonAsksConsentConnectsAndDisconnects() {
        storeSession(testServer.createAccount())
        // A non-null prepare result makes every connect open the consent screen until consent()
        // sets it back to null.
        ShadowVpnService.setPrepareResult(Intent("test.VPN_CONSENT"))
        main = startMain()
        // The first start connects on its own; the user declines the consent this time.
        compose.waitForText("Allow background activity")
        consent(Activity.RESULT_CANCELED)
        compose.onNodeWithText("Not now").performClick()
        // Declining left the tunnel down; tapping the power button starts a new connect, which
        // shows the battery prompt again.
        compose.onNodeWithContentDescription("Disconnected").performClick()
        compose.waitForText("Allow background activity")
        compose.onNodeWithText("Not now").performClick()
        consent(Activity.RESULT_OK)
        compose.waitHosting { compose.shows("CONNECTED") }
        main.onActivity { assertTrue(it.tunnelActive) }
        compose.waitUntil(10_000) { app.tier.tariff != null }
        assertTrue(AuthStorage.wasConnected())
        assertEquals(listOf("SOLDEDEX is connected"), vpnNotification())
        compose.onNodeWithContentDescription("Connected").performClick()
        compose.waitForText("DISCONNECTED")
        // A user disconnect clears the remembered connected flag, the tunnel and the notification.
        assertFalse(AuthStorage.wasConnected())
        assertTrue(runBlocking { app.backend.status.first() }.activeTunnels.isEmpty())
        assertEquals(emptyList<String>(), vpnNotification())
    }

    @Test
    fun deadFirstServerIsTriedThreeTimesThenReplaced() {
        val code = testServer.createAccount()
        val dead = testServer.serverIds(code).first()
        testServer.takeDown(dead)
        storeSession(code)
        ShadowVpnService.setPrepareResult(null)
        main = startMain()
        // Robolectric's clock moves 50 ms a poll, so the 15 s handshake waits pass in seconds.
        compose.waitHosting(50) { compose.shows("(attempt 2 of 3)", substring = true) }
        compose.waitHosting(50) { compose.shows("CONNECTED") }
        // Exactly three same-server tries against the dead server are logged before the app moves
        // on.
        assertEquals(3, DevLog.tail(50_000).lines().count { "server=$dead" in it && "same-server try" in it })
        // Replacing removes the dead server from the account, and the controller's new first
        // server is the account's first one.
        assertFalse(dead in testServer.serverIds(code))
        assertEquals(testServer.serverIds(code).first(), TunnelController.servers.first().id)
    }

    @Test
    fun healthMonitorReplacesAServerThatGoesDeadAndRestartsTheTunnel() {
        val code = testServer.createAccount()
        storeSession(code)
        ShadowVpnService.setPrepareResult(null)
        // Marks the app as exempt from battery optimization, so no background prompt should
        // appear.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        main = startMain()
        compose.waitHosting { compose.shows("CONNECTED") }
        // Exempt from battery optimization: no prompt.
        assertFalse(compose.shows("Allow background activity"))
        val dead = TunnelController.servers.first()
        testServer.takeDown(dead.id)
        // The engine's last handshake with the dead server counts as recent for three real minutes;
        // the monitor's own delays pass on the compose clock, 100 ms a poll.
        compose.waitHosting(timeoutMs = 240_000) {
            compose.mainClock.advanceTimeBy(100)
            // Done once the tunnel talks to a peer other than the dead one and the screen shows
            // connected again.
            tunnelPeer() !in listOf(null, dead.publicKey) && compose.shows("CONNECTED")
        }
        assertFalse(dead.id in testServer.serverIds(code))
    }

    @Test
    fun anAccountWithoutServersShowsNoServersAvailable() {
        val code = testServer.createAccount()
        // With every server removed, the connect has nothing to try and reports that instead of
        // connecting.
        testServer.serverIds(code).forEach(testServer::removeServer)
        storeSession(code)
        ShadowVpnService.setPrepareResult(null)
        main = startMain()
        compose.waitForText("No servers available")
        compose.onNodeWithContentDescription("Disconnected").assertExists()
    }
}
