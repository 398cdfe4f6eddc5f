/*
 * Covers the Compose start screen of MainActivity: a stored session opens straight on the VPN
 * screen, Get started registers and shows the code, and a typed or scanned code logs in or fails
 * with an error dialog.
 */
package app.soldedex.android

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.zxing.client.android.Intents
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 1-3 through MainActivity: the start screen, "Get started", and logging in with a code. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    init { testServer }

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Lazy, so a test can store a session before the activity starts; close() reads the value,
     * which starts the activity if no test step did.
     */
    private var main = lazy { startMain() }

    @After fun close() {
        main.value.close()
        leaveNoTunnel()
    }

    @Test
    fun startsLoggedInOnTheVpnScreen() {
        storeSession(testServer.createAccount())
        main.value
        compose.onNodeWithText("Tap to connect.").assertExists()
        // A stored session skips the start screen entirely.
        compose.onNodeWithText("Get started").assertDoesNotExist()
    }

    @Test
    fun getStartedRegistersShowsTheCodeThenTheVpnScreen() {
        main.value
        synchronized(testServer) {
            // The server answers only after this block: the busy caption is seen while it works.
            compose.onNodeWithText("Get started").performClick()
            compose.onNodeWithText("Creating account...").assertExists()
            compose.onNodeWithText("Get started").performClick()
        }
        compose.waitForText("Your access code")
        // The code as shown: four groups of four capital letters or digits joined by hyphens, such
        // as ABCD-1234-EFGH-5678.
        val shown = Regex("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}")
        // Finds the one text node whose content has that shape and reads its text.
        val code = compose.onNode(SemanticsMatcher("the access code") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { shown.matches(it.text) } })
            .fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        // The new device is named after the phone in the background.
        compose.waitUntil(10_000) { testServer.devices(code).single()["name"]?.jsonPrimitive?.contentOrNull == Build.MODEL }
        compose.onNodeWithText("Close").performClick()
        compose.waitForText("Tap to connect.")
        // The stored code is the shown one without hyphens.
        assertEquals(code.filter { it != '-' }, AuthStorage.code())
        // The second tap while the first registration ran made no second account.
        assertEquals(1, ShadowLog.getLogsForTag("DevLog").count { it.msg.startsWith("Register succeeded") })
    }

    @Test
    fun logsInWithATypedCodeOnAFreshInstall() {
        val code = testServer.createAccount()
        main.value
        compose.onNodeWithText("Log in with a code").performClick()
        // With the field empty, Log in is disabled.
        compose.onNodeWithText("Log in").assertIsNotEnabled()
        // Lowercase groups of three separated by spaces are normalized: for ABCDEFGH1234WXYZ,
        // typing abc def gh1 234 wxy z shows ABCD-EFGH-1234-WXYZ.
        compose.onNode(hasSetTextAction()).performTextInput(code.lowercase().chunked(3).joinToString(" "))
        compose.onNode(hasSetTextAction()).assertTextEquals(code.chunked(4).joinToString("-"))
        synchronized(testServer) {
            compose.onNodeWithText("Log in").assertIsEnabled().performClick()
            compose.onNodeWithText("Checking code...").assertExists()
        }
        compose.waitForText("Tap to connect.")
        // Logging in added this phone as one device of the account.
        assertEquals(1, testServer.devices(code).size)
    }

    @Test
    fun aScannedWrongCodeShowsTheErrorAndClearsTheField() {
        main.value
        compose.onNodeWithText("Log in with a code").performClick()
        compose.onNodeWithText("Scan QR code").performClick()
        main.value.onActivity { activity ->
            val scan = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "ZZZZ-ZZZZ-ZZZZ-ZZZZ"))
        }
        compose.onNode(hasSetTextAction()).assertTextEquals("ZZZZ-ZZZZ-ZZZZ-ZZZZ")
        compose.onNodeWithText("Log in").performClick()
        // The failed login shows the server's reason in an Error dialog and empties the field.
        compose.waitForText("Failed to log in: Unknown access code")
        compose.onNodeWithText("Error").assertExists()
        compose.onNode(hasSetTextAction()).assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Error").assertDoesNotExist()
        // The failure leaves no session stored.
        assertFalse(AuthStorage.isLoggedIn())
    }
}
