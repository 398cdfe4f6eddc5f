/*
 * Builds the sign-in UI in Compose: LoginScreen switches between a welcome view and an access-code
 * entry view, and small AlertDialog wrappers show errors, a device-limit prompt and a newly issued
 * access code. Typed codes are normalised by formatCodeInput. LoginScreen passes the MutableState
 * holders for the code field, the busy flag and the pending registration to loginWithCode and
 * registerDevice, so those calls can read and set them. After anonymous registration the result
 * waits in pendingRegistration while CodeDialog shows its code, and only dismissing that dialog
 * hands the session to onSessionEstablished. Each dialog draws nothing while its input is null or
 * false.
 */
package unnamed

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The default title is read from strings() at each call, so it follows the current app language
 * unless the caller passes its own title.
 */
@Composable
fun ErrorDialog(
    message: String?,
    onDismiss: () -> Unit,
    title: String = strings().errorTitle,
) {
    // A null message means no dialog, so callers control visibility just by holding the message in
    // state and setting it back to null in onDismiss.
    if (message == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { VpnProButton(strings().ok, onDismiss, outline = true) },
        title = { Text(title) },
        text = { Text(message) },
    )
}

@Composable
fun DeviceLimitDialog(
    visible: Boolean,
    busy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // While busy, only the confirm button is disabled; Cancel and dismissing from outside stay
    // active, so the caller must decide what a dismiss means mid-request.
    if (!visible) return
    val s = strings()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row {
                SubtleTextButton(s.cancel, onDismiss)
                VpnProButton(
                    text = s.deviceLimitConfirm,
                    onClick = onConfirm,
                    enabled = !busy,
                    outline = true,
                )
            }
        },
        title = { Text(s.deviceLimitTitle) },
        text = { Text(s.deviceLimitMessage) },
    )
}

// Format an access code as XXXX-XXXX-XXXX-XXXX while typing: uppercase
// alphanumerics only, max 16 characters, grouped in 4s.
internal fun formatCodeInput(raw: String): String =
    raw.uppercase()
        .filter { it.isLetterOrDigit() }
        .take(16)
        .chunked(4)
        .joinToString("-")

/**
 * The code is shown and copied in its dashed, uppercase form. For example, "abcd1234efgh5678xy"
 * becomes "ABCD1234EFGH5678XY", is cut to 16 characters and is shown as "ABCD-1234-EFGH-5678".
 */
@Composable
fun CodeDialog(
    code: String?,
    onDismiss: () -> Unit,
) {
    if (code == null) return
    val formattedCode = formatCodeInput(code)
    val clipboard = LocalClipboardManager.current
    val s = strings()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row {
                // Copying puts the formatted text, dashes included, on the clipboard and leaves
                // the dialog open; only Close or an outside dismiss calls onDismiss.
                SubtleTextButton(s.copy, onClick = {
                    clipboard.setText(AnnotatedString(formattedCode))
                })
                VpnProButton(s.close, onDismiss, outline = true)
            }
        },
        title = { Text(s.accessCodeTitle) },
        text = {
            Column {
                Text(s.accessCodeBody)
                Text(
                    text = formattedCode,
                    color = MaterialTheme.colors.primary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth(),
                )
            }
        },
    )
}

// Renames this device on the server; a failed rename is ignored.
internal suspend fun pushOwnDeviceName(
    deviceId: String,
    deviceName: String,
    authToken: String,
) {
    // Argument order differs from this function's parameters: the token goes first, then the
    // device id, then the new name.
    DevicesClient.rename(authToken, deviceId, deviceName)
}

/**
 * Every field and button is driven by local remembered state. showCodeEntry picks the view, busy
 * disables the controls and picks the progress caption, and pendingRegistration drives CodeDialog
 * below the layout. The two network paths run in the composition's coroutine scope, so leaving the
 * composition cancels them.
 */
@Composable
fun LoginScreen(
    deviceId: String,
    applicationId: String,
    clientPublicKeyBase64: String,
    deviceName: String,
    isDarkTheme: Boolean,
    onToggleTheme: () -> Unit,
    onLog: (String) -> Unit,
    onSessionEstablished: (String, String, Long, String?, String?) -> Unit,
    onError: (String) -> Unit,
    onDebug: () -> Unit,
    onScanClick: (() -> Unit)? = null,
    scannedCode: String? = null,
) {
    // The State objects themselves are kept, not only the delegated values, because loginWithCode
    // and registerDevice take the holders and work on the same state this screen reads.
    val codeFieldState = remember { mutableStateOf(TextFieldValue("")) }
    var codeField by codeFieldState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Whether to show the access code entry field instead of the welcome
    // screen.
    var showCodeEntry by remember { mutableStateOf(false) }
    // Set after anonymous registration so the new access code can be shown
    // to the user.
    val pendingRegistrationState = remember { mutableStateOf<RegisterResult?>(null) }
    // registerDevice receives this holder; a non-null value opens CodeDialog, whose dismiss
    // consumes it.
    var pendingRegistration by pendingRegistrationState

    // A scanned code reveals the access-code entry screen and pre-fills the
    // field so the user can review it before continuing, rather than
    // auto-submitting.
    LaunchedEffect(scannedCode) {
        // LaunchedEffect restarts only when scannedCode changes, so scanning the same code twice
        // in a row does not refill a field the user has since edited or cleared.
        if (scannedCode != null) {
            showCodeEntry = true
            // The scanned text goes in as given, without formatCodeInput; it is reformatted only
            // on the first edit. The cursor is placed after the last character.
            codeField = TextFieldValue(scannedCode, TextRange(scannedCode.length))
        }
    }

    val scope = rememberCoroutineScope()
    val s = strings()

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo(modifier = Modifier.padding(bottom = 32.dp))

            if (!showCodeEntry) {
                // Headline: everything before the last word keeps the default
                // color; the final word is drawn in the accent color.
                val accentPrimary = MaterialTheme.colors.primary
                val welcomeTitle = s.welcomeTitle
                // Keyed on the title text and the accent colour, so the split is rebuilt only
                // after a language or theme change.
                val title = remember(welcomeTitle, accentPrimary) {
                    // Example: "Welcome to App " trims to "Welcome to App", whose last space is at
                    // index 10. "Welcome to " keeps the default colour and "App " is accented.
                    // With no space at all, the whole title is accented.
                    val lastSpace = welcomeTitle.trimEnd().lastIndexOf(' ')
                    buildAnnotatedString {
                        if (lastSpace >= 0) {
                            append(welcomeTitle.substring(0, lastSpace + 1))
                            withStyle(SpanStyle(color = accentPrimary)) {
                                append(welcomeTitle.substring(lastSpace + 1))
                            }
                        } else {
                            withStyle(SpanStyle(color = accentPrimary)) {
                                append(welcomeTitle)
                            }
                        }
                    }
                }
                Text(
                    text = title,
                    style = MaterialTheme.typography.h6,
                    textAlign = TextAlign.Center,
                )
                VpnProButton(
                    text = s.loginWithCode,
                    modifier = Modifier.padding(top = 24.dp),
                    enabled = !busy,
                    onClick = { showCodeEntry = true },
                )
                // The anonymous path both creates an account and logs in; while it runs the busy
                // caption shows creatingAccount, because showCodeEntry is still false, and further
                // taps are dropped.
                SubtleTextButton(
                    text = s.startUsing,
                    modifier = Modifier.padding(top = 16.dp),
                    onClick = {
                        if (busy) return@SubtleTextButton
                        busy = true
                        scope.launch {
                            // busy was set before launching. The busy, field and
                            // pending-registration holders are passed in rather than values, so
                            // the outcome reaches this screen through them.
                            registerDevice(
                                deviceId = deviceId,
                                applicationId = applicationId,
                                clientPublicKeyBase64 = clientPublicKeyBase64,
                                onLog = onLog,
                                pendingRegisterResult = pendingRegistrationState,
                                deviceName = deviceName,
                                onErrorMessage = onError,
                                strings = s,
                                isLoading = busyState,
                            )
                        }
                    },
                )
            } else {
                Text(
                    text = s.enterCodeTitle,
                    style = MaterialTheme.typography.h6,
                )
                // Each change is rebuilt from the raw text, and the cursor is forced to the end.
                // Pasting "ab cd-efgh" yields "ABCD-EFGH", but an edit in the middle makes the
                // cursor jump to the end.
                TextField(
                    value = codeField,
                    onValueChange = {
                        val formatted = formatCodeInput(it.text)
                        codeField = TextFieldValue(formatted, TextRange(formatted.length))
                    },
                    label = null,
                    placeholder = { Text("XXXX-XXXX-XXXX-XXXX") },
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 24.dp)
                        .clip(vpnTextFieldShape)
                        .border(1.dp, vpnBorderColor(), vpnTextFieldShape)
                        .onPreviewKeyEvent { event ->
                            // Escape clears the field.
                            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                                // Returning true consumes the key-down, so the TextField does not
                                // also act on Escape; every other key returns false and reaches
                                // the field normally.
                                codeField = TextFieldValue("")
                                true
                            } else {
                                false
                            }
                        },
                    enabled = !busy,
                    shape = vpnTextFieldShape,
                    colors = vpnTextFieldColors(),
                )
                // The scan button appears only when a scan callback is supplied; its label is a
                // fixed string, not taken from strings().
                if (onScanClick != null) {
                    SubtleTextButton(
                        text = "Scan QR code",
                        modifier = Modifier.padding(top = 8.dp),
                        onClick = onScanClick,
                    )
                }
                // Besides busy, the button also needs non-blank text, so an empty or
                // whitespace-only field cannot start a login attempt.
                VpnProButton(
                    text = s.loginButton,
                    modifier = Modifier.padding(top = 24.dp),
                    enabled = !busy && codeField.text.isNotBlank(),
                    onClick = {
                        busy = true
                        scope.launch {
                            // busy stays true until loginWithCode clears it at the end of the
                            // attempt, so the controls stay disabled meanwhile.
                            loginWithCode(
                                deviceId = deviceId,
                                applicationId = applicationId,
                                clientPublicKeyBase64 = clientPublicKeyBase64,
                                codeInput = codeFieldState,
                                onLog = onLog,
                                onSaveSession = onSessionEstablished,
                                deviceName = deviceName,
                                onErrorMessage = onError,
                                strings = s,
                                isLoading = busyState,
                            )
                        }
                    },
                )
                // Going back clears the typed code but leaves busy as it is, so a running attempt
                // keeps the welcome buttons disabled.
                SubtleTextButton(
                    text = s.back,
                    modifier = Modifier.padding(top = 16.dp),
                    onClick = {
                        showCodeEntry = false
                        codeField = TextFieldValue("")
                    },
                )
            }

            // The caption depends on which view is showing, not on which request started. Pressing
            // Back during a login therefore switches it to the creating-account text.
            if (busy) {
                Text(
                    text = if (showCodeEntry) s.checkingCode else s.creatingAccount,
                    style = MaterialTheme.typography.caption,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }

        // The debug entry is hidden only in the production environment and appears in every other
        // one.
        if (environment != Environment.PRODUCTION) {
            SubtleTextButton(
                text = s.debug,
                onClick = onDebug,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
            )
        }

        // Bottom-left theme + language toggles, shown on both the welcome
        // screen and the access code entry screen.
        val otherLocale = AppLocale.entries.first { it != currentAppLocale }
        // first picks the first locale that differs from the current one; with two locales this is
        // simply the other one, and it throws if no other entry exists.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            ThemeToggleButton(isDarkTheme = isDarkTheme, onClick = onToggleTheme)
            LanguagePill(
                text = otherLocale.code.uppercase(),
                onClick = { setAppLocale(otherLocale) },
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    }

    // This dialog sits outside the Box, so it can appear over either view; it shows whenever a
    // registration result with a code is pending.
    CodeDialog(
        code = pendingRegistration?.code,
        onDismiss = {
            // The access code from registration has been shown; hand the
            // new session on.
            val registration = pendingRegistration
            pendingRegistration = null
            if (registration != null) {
                // The pending state is cleared before this call, which closes the dialog; the
                // local copy keeps the result so its fields can be passed in order: token, refresh
                // token, expiry, country code, access code.
                onSessionEstablished(
                    registration.token,
                    registration.refreshToken,
                    registration.refreshTokenExpiration,
                    registration.countryCode,
                    registration.code,
                )
            }
        },
    )
}
