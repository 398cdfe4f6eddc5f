package app.soldedex.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cynorio.parser.crypto.Key
import com.cynorio.backend.service.TunnelVpnService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import unnamed.AuthClient
import unnamed.hostVpnService
import unnamed.initAppLocale
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Shared steps of the MainActivity tests: starting, restarting, logging in, waiting for texts. */
internal val app: VpnApplication get() = ApplicationProvider.getApplicationContext()

internal fun startMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** A new process: the activity goes, the in-memory language is forgotten, VpnApplication starts again. */
internal fun ActivityScenario<MainActivity>.restart(): ActivityScenario<MainActivity> {
    // The old activity is closed first, so two MainActivity instances never exist at once.
    close()
    // Drops the in-memory language, so the restarted app cannot reuse the choice it held before.
    initAppLocale(null) {}
    // Runs application startup again on the same instance, as a new process would.
    app.onCreate()
    return startMain()
}

/** Stores a session of this device in the account with [code], as a login does before a start. */
internal fun storeSession(code: String) = runBlocking {
    // The public key comes from the stored private key, so the server registers the key this
    // device would send itself.
    val key = Key.generatePublicKey(AuthStorage.privateKey()).toBase64()
    // getOrThrow makes a failed login fail the test here, not at some later step.
    val login = AuthClient.verifyCode(code, AuthStorage.deviceId(app), AuthStorage.applicationId(app), key).getOrThrow()
    AuthStorage.saveSession(login.token, login.refreshToken, login.refreshTokenExpiration)
}

/**
 * Waits up to 10 s; waitUntil throws on timeout, so a text that never appears fails the test.
 */
internal fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForNoText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** "Log in with a code", [code] typed, "Log in". */
internal fun ComposeTestRule.logIn(code: String) {
    onNodeWithText("Log in with a code").performClick()
    // Assumes the login screen shows exactly one text field; onNode fails when several match.
    onNode(hasSetTextAction()).performTextInput(code)
    onNodeWithText("Log in").performClick()
}

/**
 * Checks once without waiting; with substring false the text must match exactly.
 */
internal fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Waits for [condition] while the host starts the VPN services asked for and the main looper's clock moves [stepMs] a poll. */
internal fun ComposeTestRule.waitHosting(stepMs: Long = 0, timeoutMs: Long = 60_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { hostVpnService(stepMs); condition() }

/** The public key of the peer the running tunnel talks to, as the engine reports it. */
internal fun tunnelPeer() = runBlocking { app.backend.status.first() }.activeTunnels[1]?.activeConfig?.peers?.singleOrNull()?.publicKey

/** As the next test expects: no tunnel, no connected session, no fleet, and the next tunnel waits for a new VPN service. */
internal fun leaveNoTunnel() {
    // Order matters: disconnect the tunnel, clear the controller's state, then a new deferred so
    // the next test waits for a fresh VPN service.
    runBlocking { TunnelController.disconnect(app) }
    TunnelController.clear()
    TunnelVpnService.instance = CompletableDeferred()
}

/** The wordmark, the one clickable without text or description, opens the profile. */
internal fun ComposeTestRule.openProfile() =
    onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()

/** A test through MainActivity on the replacement server; it leaves no activity, tunnel or connected session behind. */
@RunWith(RobolectricTestRunner::class)
abstract class MainActivityTest {
    // Reading testServer brings it up before any test in the class runs.
    init { testServer }

    @get:Rule val compose = createEmptyComposeRule()
    protected lateinit var main: ActivityScenario<MainActivity>

    @After fun close() {
        // A test may fail or finish before startMain, so main is closed only when it was set.
        if (::main.isInitialized) main.close()
        leaveNoTunnel()
    }
}
