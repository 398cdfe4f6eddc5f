/*
 * Runs the app's single screen and drives the VPN connection from it. Connection and login state
 * lives in Compose state fields, and `setContent` shows the debug, login or VPN content through
 * `VponApp` from them. A connect always takes the same path: the caller sets busy, `connectFlow`
 * gets VPN consent (possibly through the system dialog), and `startTunnel` runs
 * `startTunnelResult` under a 90-second ceiling, then sets `tunnelActive` or `dialogError` and
 * clears busy. Effects keyed on `isLoggedIn`, `tunnelActive`, `transportState` and `resumeCount`
 * restart whenever those values change. Work that must outlive recomposition runs in
 * `activityScope`, which `onDestroy` cancels.
 */
package app.soldedex.android

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.Typography
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.cynorio.backend.Tunnel
import com.cynorio.backend.state.BackendStatus
import com.cynorio.parser.crypto.Key
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.ConnectMode
import unnamed.DebugScreen
import unnamed.LoginScreen
import unnamed.ManropeFamily
import unnamed.ProfileDialog
import unnamed.SettingsDialog
import unnamed.SitesListMode
import unnamed.VpnProShapes
import unnamed.VpnScreen
import unnamed.VponApp
import unnamed.amberColors
import unnamed.emberColors
import unnamed.strings

class MainActivity : ComponentActivity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main dispatcher lets
     * launched code write Compose state directly. Unlike LaunchedEffect blocks, these coroutines
     * survive recomposition and end only when onDestroy cancels the scope.
     */
    internal val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Compose state, so every write recomposes the content. It becomes true only when startTunnel
     * succeeds, and every disconnect path sets it back to false.
     */
    internal var tunnelActive by mutableStateOf(false)
    /**
     * Guards the connect and disconnect buttons against repeated taps. Whoever starts a connect
     * sets it first. It is cleared at the end of startTunnel, or by the consent callback when
     * startTunnel will not run.
     */
    internal var busy by mutableStateOf(false)
    /**
     * Reset to 0 at the start of each startTunnel and shown against
     * TunnelController.MAX_CONNECT_ATTEMPTS on the VPN screen.
     */
    internal var connectAttempt by mutableStateOf(0)
    internal var isLoggedIn by mutableStateOf(false)
    /**
     * Null means no error dialog. Connect failures and login errors set it; the dialog's dismiss
     * sets it back to null.
     */
    internal var dialogError by mutableStateOf<String?>(null)
    /**
     * Bumped by each onResume and used as a LaunchedEffect key, so the resync reruns on every
     * resume. The effect's first run sees 0.
     */
    private var resumeCount by mutableStateOf(0)
    /**
     * Holds the last QR payload for LoginScreen. A cancelled scan has null contents and leaves the
     * previous value in place.
     */
    private var scannedCode by mutableStateOf<String?>(null)
    /**
     * The result is ignored; the notification permission is requested once per login and the app
     * carries on whatever the answer.
     */
    internal val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    /**
     * Empty callback: this launcher only opens the system exemption screen, and the outcome is
     * read again later through PowerManager.
     */
    private val batteryOptLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { }
    /**
     * Plain field, not Compose state. connectFlow sets it before showing the system VPN consent,
     * so the result callback knows a connect is waiting; the callback clears it on every outcome.
     */
    private var pendingConnect = false

    /**
     * Opens the system VPN settings screen.
     */
    private fun openVpnSettings() {
        // Launch failures, such as no activity handling the action, are logged instead of crashing
        // the activity.
        try {
            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        } catch (e: Exception) {
            DevLog.event("VPN settings open failed: ${e.message}")
        }
    }

    /**
     * A scan that is backed out of returns null contents, which the let skips.
     */
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { scannedCode = it }
    }

    /**
     * Only RESULT_OK with a waiting connect goes on to startTunnel. Any other outcome must clear
     * busy here, because startTunnel, which normally clears it, will not run.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK && pendingConnect) {
            pendingConnect = false
            startTunnel()
        } else {
            pendingConnect = false
            busy = false
        }
    }

    internal fun app() = application as VpnApplication

    override fun onResume() {
        super.onResume()
        resumeCount++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once at creation. Later logins flip it through onSessionEstablished, and that
        // change restarts every effect keyed on it.
        isLoggedIn = AuthStorage.isLoggedIn()

        setContent {
            var showDebug    by remember { mutableStateOf(false) }
            var showBatteryOptDialog by remember { mutableStateOf(false) }
            // Maps the stored string back to a mode. A missing or unknown value falls back to
            // Smart. The strings must match the ones written in the connect-mode callback below.
            var connectMode  by remember { mutableStateOf(when (AuthStorage.connectMode()) { "by_list" -> ConnectMode.ByList; "full" -> ConnectMode.Full; else -> ConnectMode.Smart }) }
            // Any stored value other than "all_except_these", including none, gives OnlyThese.
            var sitesListMode by remember { mutableStateOf(if (AuthStorage.sitesListMode() == "all_except_these") SitesListMode.AllExceptThese else SitesListMode.OnlyThese) }
            // Every night mode except MODE_NIGHT_NO, follow-system and unspecified included,
            // starts the UI dark.
            var isDark       by remember { mutableStateOf(AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) }

            // Uses an empty BackendStatus until the backend's status flow first emits.
            val backendStatus by app().backend.status.collectAsState(initial = BackendStatus())
            val hasNetwork by VpnApplication.hasNetwork.collectAsState()
            // Recomputed only when one of the four keys changes. The connecting flag is busy &&
            // !tunnelActive, so a disconnect with busy true and the tunnel still up passes false.
            val connStatus = remember(backendStatus, tunnelActive, busy, hasNetwork) {
                mapConnStatus(backendStatus, tunnelActive, busy && !tunnelActive, hasNetwork)
            }
            // Null when the backend reports no tunnel under TUNNEL_ID. That skips the network
            // update below and keeps the 20s watchdog counting.
            val transportState = backendStatus.activeTunnels[TunnelController.TUNNEL_ID]?.transportState

            // Keyed on the class of transportState, not its value, so updates that stay in the
            // same state type do not restart the 20-second wait. Reaching Up, or tunnelActive
            // turning false, cancels it before the log line.
            LaunchedEffect(tunnelActive, transportState?.let { it::class }) {
                if (tunnelActive && transportState !is Tunnel.State.Up) {
                    delay(20_000)
                    DevLog.event("Core VPN did not come up within 20s")
                }
            }

            // Passes each new non-null transport state on to updateNetworkState.
            LaunchedEffect(transportState) {
                if (transportState != null) updateNetworkState(transportState)
            }

            // Resyncs tunnel state on every resume. The connectivity check is skipped on the first
            // run (count 0), when logged out, and while a tunnel is active.
            LaunchedEffect(resumeCount) {
                resyncTunnelState()
                if (resumeCount > 0 && isLoggedIn && !tunnelActive) app().checkConnectivity()
            }

            // Kept as a MutableState object so initialServerFetch can open the dialog from outside
            // the composition. showDeviceLimitDialog reads and writes that same state through
            // delegation.
            val deviceLimitDialog = remember { mutableStateOf(false) }
            var showDeviceLimitDialog by deviceLimitDialog
            var claimingSlot by remember { mutableStateOf(false) }
            // As with the device-limit dialog, the state object itself is handed to
            // countDownAndReconnect, while autoReconnectCountdown is the local view of it for the
            // VPN screen.
            val autoReconnectCountdownState = remember { mutableStateOf<Int?>(null) }
            var autoReconnectCountdown by autoReconnectCountdownState
            // Notice from the server, shown as a dialog over whatever screen is current.
            val serverMessageState = remember { mutableStateOf<String?>(null) }
            var serverMessage by serverMessageState

            // Several effects share the isLoggedIn key. Each one is cancelled and started again
            // whenever login flips, so work from the old session does not carry over.
            LaunchedEffect(isLoggedIn) {
                if (!isLoggedIn) serverMessage = null
                // Listens for server pushes while logged in; a logout cancels it with this effect.
                mercureListenLoop(this@MainActivity, serverMessageState)
            }

            // A failed profile fetch is swallowed by runCatching. The dialog opens when active
            // devices reach the maximum, e.g. 3 active with a maximum of 3. initialServerFetch
            // runs whether or not the check succeeded.
            LaunchedEffect(isLoggedIn) {
                if (!isLoggedIn) return@LaunchedEffect
                runCatching {
                    val profile = app().api.profile()
                    profile.activeDevices.size >= profile.maxDevices
                }.onSuccess { full ->
                    if (full) showDeviceLimitDialog = true
                }
                initialServerFetch(this@MainActivity, deviceLimitDialog)
            }

            // The tier refresh happens only when the tunnel has just become active, and its
            // failure is ignored. tunnelHealthMonitor is started again on every change of
            // tunnelActive.
            LaunchedEffect(tunnelActive) {
                if (tunnelActive) runCatching { app().tier.refresh() }
                tunnelHealthMonitor(this@MainActivity)
            }

            LaunchedEffect(isLoggedIn) {
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older
                // versions skip the request.
                if (isLoggedIn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }

            LaunchedEffect(isLoggedIn) {
                // wasConnected limits this automatic connect to the first login;
                // onSessionEstablished resets the flag, so each new login auto-connects once.
                if (isLoggedIn && !AuthStorage.wasConnected()) {
                    // Set before connecting, so a restart of this effect during the connect takes
                    // the other branch instead of connecting again.
                    AuthStorage.setWasConnected(true)
                    delay(200)
                    busy = true
                    connectFlow()
                    val pm = getSystemService(PowerManager::class.java)
                    // Checked after connectFlow is started, so the exemption prompt never holds up
                    // the connect.
                    if (pm?.isIgnoringBatteryOptimizations(packageName) != true) showBatteryOptDialog = true
                } else {
                    // A start after a connected session counts down and connects instead, so one
                    // start never runs both connects.
                    countDownAndReconnect(autoReconnectCountdownState)
                }
            }

            // Logging out clears any pending reconnect countdown from the VPN screen.
            LaunchedEffect(isLoggedIn) {
                if (!isLoggedIn) autoReconnectCountdown = null
            }

            // emberColors for dark, amberColors for light, following isDark.
            val colors = if (isDark) emberColors else amberColors
            MaterialTheme(colors = colors, typography = Typography(defaultFontFamily = ManropeFamily()), shapes = VpnProShapes) {
                // systemBarsPadding() keeps the status bar (time/battery) and
                // gesture/nav area out from under the full-bleed content.
                Surface(modifier = Modifier.fillMaxSize().systemBarsPadding(), color = MaterialTheme.colors.background) {
                VponApp(
                    showDebug = showDebug,
                    isLoggedIn = isLoggedIn,
                    dialogError = dialogError,
                    onDialogErrorDismiss = { dialogError = null },
                    serverMessage = serverMessage,
                    onServerMessageDismiss = { serverMessage = null },
                    deviceLimitDialogVisible = showDeviceLimitDialog,
                    claimingDeviceSlot = claimingSlot,
                    onClaimDeviceSlot = {
                        claimingSlot = true
                        activityScope.launch {
                            // claimOldestDevice reports whether a slot was freed. An exception
                            // skips onSuccess and lands in onFailure.
                            runCatching { app().api.claimOldestDevice() }
                                .onSuccess { slotFreed ->
                                    if (slotFreed) {
                                        // Once a slot is freed, the existing tunnel is dropped
                                        // before reconnecting, so the new connect does not overlap
                                        // the old one. Each step is wrapped separately, so a
                                        // failed disconnect still lets the reconnect run; the
                                        // reconnect holds busy, as the power button's connect does.
                                        showDeviceLimitDialog = false
                                        runCatching { TunnelController.disconnect(app()) }
                                        tunnelActive = false
                                        busy = true
                                        runCatching { connectFlow() }
                                    } else {
                                        // No slot was freed: hide the dialog, refresh the device
                                        // list and check the profile again. The dialog reopens
                                        // only if it is still full and the check succeeded.
                                        showDeviceLimitDialog = false
                                        runCatching { app().api.refreshDevices() }
                                        runCatching {
                                            val profile = app().api.profile()
                                            profile.activeDevices.size >= profile.maxDevices
                                        }.onSuccess { stillFull ->
                                            if (stillFull) showDeviceLimitDialog = true
                                        }
                                    }
                                }
                                .onFailure {
                                    // Any failure of the claim call just closes the dialog,
                                    // leaving the current connection as it is.
                                    DevLog.event("Switch failed: ${it.message}")
                                    showDeviceLimitDialog = false
                                }
                                .also { claimingSlot = false }
                        }
                    },
                    onDeviceLimitDismiss = { showDeviceLimitDialog = false },
                    debugContent = {
                        DebugScreen(
                            status = connStatus,
                            snapshot = buildDebugSnapshot(
                                backendStatus,
                                AuthStorage.deviceId(this@MainActivity),
                                AuthStorage.applicationId(this@MainActivity),
                            ),
                            onBack = { showDebug = false },
                            onOpenIfconfigMe = {
                                try {
                                    // Launch failures, such as no browser installed, are logged
                                    // instead of crashing.
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://ifconfig.me")))
                                } catch (e: Exception) {
                                    DevLog.event("Open ifconfig.me failed: ${e.message}")
                                }
                            },
                            onShareLog = {
                                try {
                                    val intent = Intent(Intent.ACTION_SEND)
                                    intent.type = "text/plain"
                                    // The log text from DevLog.tail(8000) goes out as plain text
                                    // through the system share chooser.
                                    intent.putExtra(Intent.EXTRA_TEXT, DevLog.tail(8000))
                                    startActivity(Intent.createChooser(intent, "Share SOLDEDEX log"))
                                } catch (e: Exception) {
                                    DevLog.event("Share log failed: ${e.message}")
                                }
                            },
                        )
                    },
                    loginContent = {
                        val deviceId = AuthStorage.deviceId(this@MainActivity)
                        val applicationId = AuthStorage.applicationId(this@MainActivity)
                        val publicKeyBase64 = Key.generatePublicKey(AuthStorage.privateKey()).toBase64()
                        val deviceName = Build.MODEL ?: "Android device"
                        LoginScreen(
                            deviceId = deviceId,
                            applicationId = applicationId,
                            clientPublicKeyBase64 = publicKeyBase64,
                            deviceName = deviceName,
                            isDarkTheme = isDark,
                            onToggleTheme = {
                                toggleTheme(isDark)
                                isDark = !isDark
                            },
                            onLog = { DevLog.event(it) },
                            onSessionEstablished = { token, refreshToken, refreshTokenExpiration, realCountry, code ->
                                // New login: drop tunnel state and the wasConnected flag left over
                                // from a previous session before saving the new one.
                                TunnelController.clear()
                                AuthStorage.setWasConnected(false)
                                AuthStorage.saveSession(token, refreshToken, refreshTokenExpiration)
                                AuthStorage.setRealCountry(realCountry)
                                if (code != null) AuthStorage.setCode(code)
                                isLoggedIn = true
                            },
                            onError = { dialogError = it },
                            onDebug = { showDebug = true },
                            onScanClick = {
                                qrScanLauncher.launch(
                                    ScanOptions()
                                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                        .setPrompt("Scan the access code QR")
                                        .setBeepEnabled(false)
                                )
                            },
                            scannedCode = scannedCode,
                        )
                    },
                    vpnContent = {
                        VpnScreen(
                            connStatus,
                            tunnelActive,
                            busy,
                            false,
                            connectAttempt,
                            TunnelController.MAX_CONNECT_ATTEMPTS,
                            autoReconnectCountdown,
                            { AuthStorage.authToken() },
                            "android",
                            TunnelController.currentServer?.endpoint,
                            AuthStorage.code(),
                            connectMode,
                            {
                                // Updates the UI state and persists it with the same strings the
                                // startup mapping reads back.
                                connectMode = it
                                AuthStorage.setConnectMode(
                                    when (it) {
                                        ConnectMode.ByList -> "by_list"
                                        ConnectMode.Full -> "full"
                                        ConnectMode.Smart -> "smart"
                                    }
                                )
                            },
                            sitesListMode,
                            {
                                sitesListMode = it
                                // Anything other than AllExceptThese is stored as "only_these",
                                // matching the startup read.
                                AuthStorage.setSitesListMode(if (it == SitesListMode.AllExceptThese) "all_except_these" else "only_these")
                            },
                            null,
                            { },
                            { },
                            AuthStorage.realCountry(),
                            isDark,
                            {
                                toggleTheme(isDark)
                                isDark = !isDark
                            },
                            { },
                            // Connect: ask for the battery-optimization exemption if missing, then connect.
                            {
                                // The busy check drops taps while a connect or disconnect is
                                // running.
                                if (!busy) {
                                    busy = true
                                    val pm = getSystemService(PowerManager::class.java)
                                    val ignoringBatteryOpt = pm?.isIgnoringBatteryOptimizations(packageName)
                                    DevLog.event("onConnect: isIgnoringBatteryOptimizations=$ignoringBatteryOpt pm=$pm package=$packageName")
                                    // The exemption prompt is shown alongside the connect;
                                    // connectFlow still runs whatever the user answers.
                                    if (ignoringBatteryOpt != true) showBatteryOptDialog = true
                                    connectFlow()
                                }
                            },
                            // Disconnect
                            {
                                // The busy check drops taps while another connect or disconnect is
                                // running.
                                if (!busy) {
                                    busy = true
                                    activityScope.launch {
                                        // A failed disconnect is swallowed, and the UI still shows
                                        // the tunnel as down and clears busy.
                                        runCatching { TunnelController.disconnect(app()) }
                                        tunnelActive = false
                                        busy = false
                                    }
                                }
                            },
                            { finish() },
                            { recreate() },
                            { showDebug = true },
                            { msg -> DevLog.event(msg) },
                            { isConnected, _, onDismiss ->
                                val serverIps = if (tunnelActive) {
                                    // Server IPs are listed only while a tunnel is up, and only
                                    // the IP of the server in use.
                                    listOfNotNull(TunnelController.currentServer?.endpoint?.substringBeforeLast(':'))
                                } else {
                                    emptyList()
                                }
                                SettingsDialog(
                                    isConnected,
                                    serverIps,
                                    { noIpv6Status() },
                                    true,
                                    { readAutostart() },
                                    { storeAutostart(it) },
                                    { openVpnSettings() },
                                    null,
                                    null,
                                    { recreate() },
                                    onDismiss,
                                )
                            },
                            { data, onDismiss ->
                                ProfileDialog(
                                    AuthStorage.code() != null,
                                    AuthStorage.code(),
                                    data,
                                    { AuthStorage.authToken() },
                                    {
                                        // Runs on activityScope rather than the dialog's
                                        // composition, so disconnectAndDismiss keeps running after
                                        // the dialog leaves the screen.
                                        activityScope.launch {
                                            disconnectAndDismiss(onDismiss)
                                        }
                                    },
                                    onDismiss,
                                )
                            },
                        )
                    },
                )
                // Drawn over whichever screen VponApp shows. Both buttons and an outside tap hide
                // it.
                if (showBatteryOptDialog) {
                    val s = strings()
                    AlertDialog(
                        onDismissRequest = { showBatteryOptDialog = false },
                        title = { Text(s.batteryOptTitle) },
                        text = { Text(s.batteryOptBody) },
                        confirmButton = {
                            TextButton(onClick = {
                                showBatteryOptDialog = false
                                try {
                                    // Opens the system request to exempt this package from battery
                                    // optimization. If no activity handles it, the failure is
                                    // logged.
                                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                        Uri.parse("package:$packageName"))
                                    batteryOptLauncher.launch(intent)
                                } catch (e: Exception) {
                                    DevLog.event("battery optimization prompt failed: ${e.message}")
                                }
                            }) { Text(s.batteryOptContinue) }
                        },
                        dismissButton = {
                            TextButton(onClick = { showBatteryOptDialog = false }) { Text(s.batteryOptNotNow) }
                        }
                    )
                }

                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any connect, disconnect or claim coroutine still running for
        // this activity.
        activityScope.cancel()
    }

    /**
     * Flips from the caller's current theme and persists the new mode; callers then flip their own
     * isDark to match.
     */
    private fun toggleTheme(currentlyDark: Boolean) {
        val newMode = if (currentlyDark) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
        AppCompatDelegate.setDefaultNightMode(newMode)
        AuthStorage.setThemeMode(newMode)
    }

    internal fun connectFlow() {
        // VpnService.prepare returns null when consent is already granted, and the tunnel starts
        // at once.
        val permissionIntent = VpnService.prepare(this)
        if (permissionIntent != null) {
            pendingConnect = true
            vpnPermissionLauncher.launch(permissionIntent)
        } else {
            startTunnel()
        }
    }

    private fun startTunnel() {
        activityScope.launch {
            // Reset before startTunnelResult, so the attempt count on the screen starts again from
            // zero for this connect.
            connectAttempt = 0
            // Overall ceiling for the whole connect attempt, retries included.
            val outcome = withTimeoutOrNull(90.seconds) {
                startTunnelResult()
            }
            // Null means the 90 seconds ran out and startTunnelResult was cancelled; that case
            // gets the server-not-responding error.
            if (outcome == null) {
                DevLog.event("connectWithRetry timed out after 90s")
                dialogError = strings().cannotConnectServerNotResponding
            } else {
                outcome.fold(
                    onSuccess = { tunnelActive = true },
                    onFailure = { e ->
                        DevLog.event("connectWithRetry failed: ${e::class.java.simpleName}: ${e.message}")
                        if (e.message != "disconnect requested") dialogError = if (e.message == "no servers loaded") strings().noServersAvailable else strings().cannotConnectServerNotResponding
                    }
                )
            }
            // Reached after success, failure and timeout alike, so busy always ends cleared once
            // the connect coroutine finishes.
            busy = false
        }
    }

}
