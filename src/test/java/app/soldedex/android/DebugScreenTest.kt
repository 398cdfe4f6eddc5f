/*
 * Checks the debug screen and the notification-permission request through MainActivity.
 * startedIntent reads the next activity the app launched, so a test clears earlier launches before
 * the tap whose intent it checks.
 */
package app.soldedex.android

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Jobs 14 and 15 through MainActivity: the debug screen outside production, and the notification permission request. */
class DebugScreenTest : MainActivityTest() {
    private fun startedIntent(): Intent {
        // onActivity runs its block before returning, so intent is set by the time it is read.
        lateinit var intent: Intent
        main.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    @Test
    fun theDebugScreenShowsItsRowsSharesTheLogAndOpensIfconfigMe() {
        storeSession(testServer.createAccount())
        // The first start's own connect stays on the VPN consent screen: no tunnel comes up.
        ShadowVpnService.setPrepareResult(Intent("test.VPN_CONSENT"))
        main = startMain()
        // Waits until both of the account's servers are loaded, which the Servers (2) row needs.
        compose.waitUntil(10_000) { TunnelController.servers.size == 2 }
        compose.onNodeWithText("Debug").performClick()
        for (row in listOf("DEV", AuthStorage.deviceId(app), AuthStorage.applicationId(app), "(none)", "Servers (2)")) {
            // useUnmergedTree finds texts that sit in child nodes of a merged row, and scrolling
            // brings rows below the fold into view.
            compose.onNodeWithText(row, useUnmergedTree = true).performScrollTo().assertExists()
        }
        // Drops intents started earlier, such as the consent screen, so startedIntent returns the
        // browser one.
        main.onActivity { shadowOf(it).clearNextStartedActivities() }
        compose.onNodeWithText("Open ifconfig.me (browser)").performScrollTo().performClick()
        assertEquals(Uri.parse("https://ifconfig.me"), startedIntent().data)
        // A known line written to the log lets the shared text be checked for it.
        DevLog.event("debug screen test line")
        compose.onNodeWithText("Share log").performScrollTo().performClick()
        val chooser = startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share log wraps an ACTION_SEND intent carrying the log text in a chooser.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("debug screen test line"))
        compose.onNodeWithText("Back").performClick()
        compose.waitForText("Settings")
    }

    @Test
    fun theNotificationPermissionIsRequestedOnceLoggedIn() {
        main = startMain()
        compose.waitForText("Log in with a code")
        main.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        compose.logIn(testServer.createAccount())
        compose.waitForText("Tap to connect.")
        // POST_NOTIFICATIONS is the only permission requested, and only once login has reached the
        // VPN screen.
        main.onActivity { assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
    }
}
