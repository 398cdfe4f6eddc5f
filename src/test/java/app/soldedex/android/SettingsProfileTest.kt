/*
 * These tests click through the settings and profile dialogs of MainActivity with a stored
 * session, checking texts that come from the app and from testServer. Each dialog is closed
 * through the Close content description before the next one opens. onNode(isToggleable()) relies
 * on the settings dialog having exactly one toggleable node, the autostart switch. The autostart
 * test restarts the activity to check that the switch state persisted.
 */
package app.soldedex.android

import android.content.ClipboardManager
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Jobs 10 and 11 through MainActivity: the settings dialog and the profile dialog. */
class SettingsProfileTest : MainActivityTest() {
    @Test
    fun settingsShowTheNetworkPageKeepAutostartOpenSystemVpnSettingsAndTheVersion() {
        storeSession(testServer.createAccount())
        main = startMain()
        compose.waitForText("Tap to connect.")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("v1.0.100").assertExists()
        compose.onNodeWithText("Network").performClick()
        compose.onNodeWithText("Network settings").assertExists()
        // While no tunnel is up, the network page shows Not connected twice.
        compose.onAllNodesWithText("Not connected").assertCountEquals(2)
        compose.onNodeWithContentDescription("Close").performClick()
        // The switch starts off, and the click turns it on.
        compose.onNode(isToggleable()).assertIsOff().performClick()
        // Clears activities started earlier, so nextStartedActivity is the one the button opens.
        main.onActivity { shadowOf(it).clearNextStartedActivities() }
        compose.onNodeWithText("Open system VPN settings").performClick()
        main.onActivity { assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(it).nextStartedActivity.action) }
        main = main.restart()
        compose.onNodeWithText("Settings").performClick()
        // After the restart the switch state may load later, so the assertion is retried through
        // runCatching for up to 10 s.
        compose.waitUntil(10_000) { runCatching { compose.onNode(isToggleable()).assertIsOn() }.isSuccess }
    }

    @Test
    fun whileConnectedTheNetworkPageShowsTheServerInUse() {
        ShadowVpnService.setPrepareResult(null)
        storeSession(testServer.createAccount())
        main = startMain()
        // The first start after a login connects by itself; the host starts the VPN service.
        compose.waitHosting { compose.shows("CONNECTED") }
        compose.waitForText("Connection established.")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Network").performClick()
        val endpoint = TunnelController.servers.first().endpoint
        compose.onNodeWithText(endpoint.substringBeforeLast(':')).assertExists()
    }

    @Test
    fun theProfileShowsThePlanSitesDevicesAndTheCode() {
        val code = testServer.createAccount()
        storeSession(code)
        // Stores the code so the My code page has it to show.
        AuthStorage.setCode(code)
        main = startMain()
        compose.waitForText("Tap to connect.")
        compose.openProfile()
        compose.waitForText("Plan: Standard")
        compose.onNodeWithText("Plan: Standard").performClick()
        compose.onNodeWithText("Plan details").assertExists()
        compose.onNodeWithText("Type: standard").assertExists()
        compose.onNodeWithText("Up to 3 devices").assertExists()
        compose.onNodeWithContentDescription("Close").performClick()

        compose.onNodeWithText("Sites").performClick()
        compose.waitForText("No sites")
        // A blank entry is not added, so the list stays at No sites.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("No sites").assertExists()
        // Uses replacement rather than input, so the blanks typed in the previous step do not stay
        // in the field.
        compose.onNode(hasSetTextAction()).performTextReplacement("example.com")
        compose.onNodeWithText("Add").performClick()
        compose.waitForText("example.com")
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("No sites")
        compose.onNodeWithContentDescription("Close").performClick()

        compose.onNodeWithText("Devices").performClick()
        // The device list marks the current device, which has no name yet.
        compose.waitForText("No name (this one)")
        compose.onNodeWithContentDescription("Close").performClick()

        compose.onNodeWithText("My code").performClick()
        // The code is shown in groups of four joined by dashes; a 16-character code becomes four
        // groups with three dashes.
        val shown = code.chunked(4).joinToString("-")
        compose.onNodeWithText(shown).assertExists()
        compose.onNodeWithText("Copy").performClick()
        // Copy puts the dashed form on the clipboard, not the raw code.
        assertEquals(shown, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }
}
