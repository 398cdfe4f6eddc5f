package unnamed

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Main VPN screen. It keeps dialog visibility, the apparent IP and the device and site list state,
 * and hands them to the layout and dialogs as plain values and callbacks.
 */
@Composable
fun VpnScreen(
    status: ConnStatus,
    connected: Boolean,
    busy: Boolean,
    routesUpdating: Boolean,
    connectAttempt: Int,
    maxConnectAttempts: Int,
    autoReconnectCountdown: Int?,
    currentToken: () -> String?,
    platform: String,
    activeServerEndpoint: String?,
    storedCode: String?,
    connectMode: ConnectMode,
    onConnectModeChange: (ConnectMode) -> Unit,
    initialSitesListMode: SitesListMode,
    onSitesListModeChanged: (SitesListMode) -> Unit,
    initialSitesList: List<SiteInfo>?,
    onSiteAdded: (SiteInfo) -> Unit,
    onSiteRemoved: (String) -> Unit,
    countryDisplayName: String?,
    isDarkTheme: Boolean,
    onToggleTheme: () -> Unit,
    onLocaleChanged: (String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onExit: () -> Unit,
    onRestart: () -> Unit,
    onDebug: () -> Unit,
    onLog: (String) -> Unit,
    settingsDialog: @Composable (isConnected: Boolean, data: SettingsDialogData, onDismiss: () -> Unit) -> Unit,
    profileDialog: @Composable (data: SettingsDialogData, onDismiss: () -> Unit) -> Unit,
) {
    val strings = unnamed.strings()

    // The two dialog flags are independent, so nothing here stops both dialogs from being open at
    // once.
    var showSettingsDialog by remember { mutableStateOf(false) }
    var showProfileDialog by remember { mutableStateOf(false) }

    // Fire-and-forget: при наличии версии и сессии отправляем версию
    // приложения вместе с платформой. Результат запроса не используется.
    LaunchedEffect(Unit) {
        // A missing version property or token skips the report silently; the effect is keyed on
        // Unit, so it is not retried during this composition.
        val version = System.getProperty("vpnpro.version") ?: return@LaunchedEffect
        val token = currentToken() ?: return@LaunchedEffect
        DevicesClient.reportVersion(
            accessToken = token,
            version = version,
            platform = platform,
        )
    }

    // Apparent IP передаётся в блок подключения. Обновляется при смене
    // connected, routesUpdating и endpoint; при ошибке значение не меняется.
    var apparentIp by remember { mutableStateOf<String?>(null) }
    // Any change of these keys cancels the running lookup, including a retry loop paused in delay,
    // and starts a new one.
    LaunchedEffect(connected, routesUpdating, activeServerEndpoint) {
        if (connected) {
            // Во время обновления маршрутов IP не запрашиваем.
            if (routesUpdating) return@LaunchedEffect
            val endpoint = activeServerEndpoint ?: return@LaunchedEffect
            // The lookup runs on the IO dispatcher so a blocking network call does not stall the
            // UI thread.
            val ip = withContext(Dispatchers.IO) { fetchApparentIpAt(endpoint) }
            // Whatever the lookup returns is stored as it is, replacing the previous value.
            apparentIp = ip
        } else {
            // Без туннеля спрашиваем сервер авторизации: до трёх попыток
            // с паузой 1.5 с между ними.
            val token = currentToken() ?: return@LaunchedEffect
            // Three attempts need at most two pauses, so at most 3 s of waiting on top of the
            // request time. There is no pause after the last attempt.
            repeat(3) { i ->
                val attempt = AuthClient.fetchApparentIp(token).getOrNull()?.ip
                // The first non-null IP wins and ends the effect. A failed Result counts the same
                // as a missing IP.
                if (attempt != null) { apparentIp = attempt; return@LaunchedEffect }
                if (i < 2) delay(1.5.toDuration(DurationUnit.SECONDS))
            }
            // Все попытки неудачны — значение не трогаем.
        }
    }

    // Seeded only on first composition, so later changes to initialSitesListMode are not picked up
    // here.
    val sitesListMode = remember { mutableStateOf(initialSitesListMode) }

    // Отдельные scope для загрузки устройств, смены локали и работы с сайтами.
    val devicesScope = rememberCoroutineScope()
    val localeScope = rememberCoroutineScope()
    val sitesScope = rememberCoroutineScope()

    // Состояние списков устройств и сайтов для диалогов настроек и профиля.
    val devicesLoading = remember { mutableStateOf(false) }
    val devicesList = remember { mutableStateOf<List<DeviceInfo>?>(null) }
    val devicesError = remember { mutableStateOf<String?>(null) }

    val sitesLoadingState = remember { mutableStateOf(false) }
    // Seeded once from initialSitesList. After that, only the site loaders and callbacks below
    // update it.
    val sitesListState = remember { mutableStateOf(initialSitesList) }
    val sitesErrorState = remember { mutableStateOf<String?>(null) }
    val sitesAddingState = remember { mutableStateOf(false) }

    // Блоки UI, передаваемые в основной макет.
    val connectBlock: @Composable () -> Unit = {
        connectContent(
            status, connected, onDisconnect, onConnect,
            autoReconnectCountdown, strings,
            connectAttempt, maxConnectAttempts,
            apparentIp,
        )
    }
    val modeSwitcherBlock: @Composable () -> Unit = {
        modeSwitcherContent(
            connectMode, onConnectModeChange, onSitesListModeChanged,
            countryDisplayName, connected, sitesListMode,
        )
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 12.dp),
    ) {
        boxContent(
            routesUpdating, strings, connectBlock, modeSwitcherBlock, isDarkTheme,
            { showSettingsDialog = true }, { showProfileDialog = true },
            onExit, onDebug, onToggleTheme, onLocaleChanged, currentToken, localeScope,
        )
    }

    if (showSettingsDialog) {
        // The connected flag for the dialog comes from status, not from the connected parameter,
        // so the two can differ.
        settingsDialog(
            status is ConnStatus.Connected,
            SettingsDialogData(
                devicesLoading.value,
                devicesList.value,
                devicesError.value,
                { loadDevices(devicesScope, devicesLoading, devicesError, currentToken, strings, devicesList) },
                {
                    // Clearing both the list and the error puts the section back into the
                    // not-loaded state, so the next load starts clean.
                    devicesList.value = null
                    devicesError.value = null
                },
                sitesLoadingState.value,
                sitesListState.value,
                sitesErrorState.value,
                sitesAddingState.value,
                { loadSites(sitesScope, sitesLoadingState, sitesErrorState, currentToken, strings, sitesListState) },
                {
                    // Same reset for sites: a null list means "not loaded", not "empty".
                    sitesListState.value = null
                    sitesErrorState.value = null
                },
                { site: String ->
                    addSite(
                        currentToken, sitesScope, strings, sitesErrorState, sitesAddingState,
                        sitesListState, onSiteAdded, site,
                    )
                },
                { site: SiteInfo ->
                    deleteSite(currentToken, sitesScope, strings, sitesErrorState, onSiteRemoved, sitesListState, site)
                },
            ),
            { showSettingsDialog = false },
        )
    }

    if (showProfileDialog) {
        // The profile dialog is built from the same state holders and scopes as the settings
        // dialog, so devices or sites loaded in one also appear in the other.
        profileDialog(
            SettingsDialogData(
                devicesLoading.value,
                devicesList.value,
                devicesError.value,
                { loadDevices(devicesScope, devicesLoading, devicesError, currentToken, strings, devicesList) },
                {
                    devicesList.value = null
                    devicesError.value = null
                },
                sitesLoadingState.value,
                sitesListState.value,
                sitesErrorState.value,
                sitesAddingState.value,
                { loadSites(sitesScope, sitesLoadingState, sitesErrorState, currentToken, strings, sitesListState) },
                {
                    sitesListState.value = null
                    sitesErrorState.value = null
                },
                { site: String ->
                    addSite(
                        currentToken, sitesScope, strings, sitesErrorState, sitesAddingState,
                        sitesListState, onSiteAdded, site,
                    )
                },
                { site: SiteInfo ->
                    deleteSite(currentToken, sitesScope, strings, sitesErrorState, onSiteRemoved, sitesListState, site)
                },
            ),
            { showProfileDialog = false },
        )
    }
}

private val StatusCaptionBlockHeight = 90.dp
