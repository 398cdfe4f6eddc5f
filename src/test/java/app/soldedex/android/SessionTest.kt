/*
 * These tests run account-level flows through MainActivity against testServer: a device-limit
 * conflict between two logins of one code, a notice pushed to the app, and log out. The
 * push-related steps first wait for testServer.hasSubscriber, because the notice and the log-out
 * check depend on the app's push stream being open.
 */
package app.soldedex.android

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.AuthClient
import unnamed.DeviceLimitException
import unnamed.ServersClient

/** Issue 8 through MainActivity: the device limit, server notices, log out and a start after it. */
class SessionTest : MainActivityTest() {
    @Test
    fun aFullAccountShowsTheDeviceLimitAndUseOnlyThisDeviceFreesASlot() {
        val code = testServer.createAccount()
        // Logs the code in as another device first, so with a one-device limit this device's login
        // is the one over the limit.
        val other = runBlocking { AuthClient.verifyCode(code, "other-device", "other-app", "b3RoZXI=").getOrThrow() }
        testServer.setMaxDevices(code, 1)
        main = startMain()
        compose.logIn(code)
        compose.waitForText("Device limit reached")
        compose.onNodeWithText("Use only this device").performClick()
        compose.waitForNoText("Device limit reached")
        runBlocking {
            // After the slot is claimed, the other device is the one refused, and this device
            // fetches both account servers.
            assertTrue(ServersClient.fetch(other.token).exceptionOrNull() is DeviceLimitException)
            assertEquals(2, ServersClient.fetch(AuthStorage.authToken()!!).getOrThrow().size)
        }
    }

    @Test
    fun aNoticePushedByTheServerShowsAsADialog() {
        val code = testServer.createAccount()
        storeSession(code)
        main = startMain()
        // The notice is posted only after the app has subscribed, so it reaches the running
        // activity.
        compose.waitUntil(10_000) { testServer.hasSubscriber(code) }
        testServer.postNotice(code, "Maintenance tonight")
        compose.waitForText("Maintenance tonight")
        compose.onNodeWithText("Message").assertExists()
        compose.onNodeWithText("OK").performClick()
        // Pressing OK closes the dialog.
        compose.onNodeWithText("Maintenance tonight").assertDoesNotExist()
    }

    @Test
    fun logOutReturnsToTheLoginScreenAndANewStartStaysLoggedOut() {
        val code = testServer.createAccount()
        storeSession(code)
        main = startMain()
        compose.waitForText("Tap to connect.")
        compose.waitUntil(10_000) { testServer.hasSubscriber(code) }
        compose.openProfile()
        compose.onNodeWithText("Log out").performClick()
        compose.waitForText("Get started")
        assertFalse(AuthStorage.isLoggedIn())
        // The push stream closes with the session; the hub sees it at its next keep-alives.
        compose.waitUntil(40_000) { !testServer.hasSubscriber(code) }
        // A new start reads the cleared session and so opens on the login screen.
        main = main.restart()
        compose.onNodeWithText("Get started").assertExists()
    }
}
