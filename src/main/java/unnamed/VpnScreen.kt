/*
 * Renders the main VPN screen and connects its settings and profile dialogs to device and site
 * lists loaded over the network. VpnScreen owns the Compose state: dialog flags, apparent IP,
 * sites list mode, and the loading, list and error holders. It builds the connect and
 * mode-switcher blocks as composable lambdas and hands them to boxContent, which picks a
 * side-by-side or stacked layout from the available constraints. Both dialogs get a
 * SettingsDialogData snapshot of the same state plus callbacks into loadDevices, loadSites,
 * addSite and deleteSite. Those helpers launch coroutines on scopes remembered by VpnScreen and
 * write results back into the shared MutableState objects, which recomposes whichever dialog is
 * open.
 */
package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.cynorio.client.resources.Res
import com.cynorio.client.resources.wordmark_amber
import com.cynorio.client.resources.wordmark_ember
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.painterResource

/**
 * Main VPN screen. It keeps dialog visibility, the apparent IP and the device and site list state,
 * and hands them to the layout and dialogs as values, state holders and callbacks.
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
    // Resolved once per composition and passed to every helper, so labels and the error texts
    // written into state come from the same string set.
    val strings = unnamed.strings()

    // The two flags are independent: boxContent sets them to true on click, and each dialog's
    // onDismiss lambda sets its own flag back to false.
    val showSettingsDialog = remember { mutableStateOf(false) }
    val showProfileDialog = remember { mutableStateOf(false) }

    // Fire-and-forget: при наличии версии и сессии отправляем версию
    // приложения вместе с платформой. Результат запроса не используется.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once when the screen enters composition. Without
        // the system property or a token it ends before any request is made.
        val version = System.getProperty("vpnpro.version") ?: return@LaunchedEffect
        val token = currentToken() ?: return@LaunchedEffect
        DevicesClient.reportVersion(
            authToken = token,
            appVersion = version,
            platform = platform,
        )
    }

    // Apparent IP передаётся в блок подключения. Обновляется при смене
    // connected, routesUpdating и endpoint; при ошибке значение не меняется.
    val apparentIp = remember { mutableStateOf<String?>(null) }
    // When any of the three keys changes, the running coroutine is cancelled and the effect
    // restarts. A retry loop from the disconnected branch therefore stops as soon as connected
    // flips.
    LaunchedEffect(connected, routesUpdating, activeServerEndpoint) {
        if (connected) {
            // Во время обновления маршрутов IP не запрашиваем.
            if (routesUpdating) return@LaunchedEffect
            // Without an endpoint the previous value stays, which may be the IP fetched while
            // disconnected.
            val endpoint = activeServerEndpoint ?: return@LaunchedEffect
            // displayEndpoint runs on the IO dispatcher so any blocking work stays off the UI
            // thread. Its result replaces the shown value.
            val ip = withContext(Dispatchers.IO) { displayEndpoint(endpoint) }
            apparentIp.value = ip
        } else {
            // Без туннеля спрашиваем сервер авторизации: до трёх попыток
            // с паузой 1.5 с между ними.
            val token = currentToken() ?: return@LaunchedEffect
            // i runs 0, 1, 2 and the pause follows only the first two failures. The worst case is
            // three requests with 3 s of total waiting between them.
            repeat(3) { i ->
                val attempt = AuthClient.fetchApparentIp(token).getOrNull()?.ip
                if (attempt != null) { apparentIp.value = attempt; return@LaunchedEffect }
                if (i < 2) delay(1.5.toDuration(DurationUnit.SECONDS))
            }
            // Все попытки неудачны — значение не трогаем.
        }
    }

    // remember has no key, so later changes to initialSitesListMode do not reset this. After the
    // first composition only modeSwitcherContent writes it.
    val sitesListMode = remember { mutableStateOf(initialSitesListMode) }

    // Отдельные scope для загрузки устройств, смены локали и работы с сайтами.
    val devicesScope = rememberCoroutineScope()
    // Each scope from rememberCoroutineScope is cancelled when VpnScreen leaves composition, which
    // also stops any load or site request still in flight.
    val localeScope = rememberCoroutineScope()
    val sitesScope = rememberCoroutineScope()

    // Состояние списков устройств и сайтов для диалогов настроек и профиля.
    val devicesLoading = remember { mutableStateOf(false) }
    // Null means not loaded yet. The dialogs' clear callback returns it to null, while a failed
    // load leaves the previous list in place.
    val devicesList = remember { mutableStateOf<List<DeviceInfo>?>(null) }
    val devicesError = remember { mutableStateOf<String?>(null) }

    val sitesLoadingState = remember { mutableStateOf(false) }
    // Seeded once from initialSitesList. After that, loadSites, addSite and deleteSite are the
    // only writers.
    val sitesListState = remember { mutableStateOf(initialSitesList) }
    val sitesErrorState = remember { mutableStateOf<String?>(null) }
    // True while an add request is in flight. Only addSite sets and clears it.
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
    // The MutableState itself is passed rather than its value, so modeSwitcherContent can both
    // read and update the mode.
    val modeSwitcherBlock: @Composable () -> Unit = {
        modeSwitcherContent(
            connectMode, onConnectModeChange, onSitesListModeChanged,
            countryDisplayName, connected, sitesListMode,
        )
    }

    // BoxWithConstraints exposes maxWidth and maxHeight, which boxContent compares to choose the
    // layout. Its BoxScope also lets the children align to corners.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 12.dp),
    ) {
        boxContent(
            routesUpdating, strings, connectBlock, modeSwitcherBlock, isDarkTheme,
            showSettingsDialog, showProfileDialog,
            onExit, onDebug, onToggleTheme, onLocaleChanged, currentToken, localeScope,
        )
    }

    if (showSettingsDialog.value) {
        // The first argument uses a type check on status rather than the connected flag, so any
        // ConnStatus.Connected instance counts as connected here.
        settingsDialog(
            status is ConnStatus.Connected,
            SettingsDialogData(
                devicesLoading.value,
                devicesList.value,
                devicesError.value,
                { loadDevices(devicesScope, devicesLoading, devicesError, currentToken, strings, devicesList) },
                {
                    // Clearing list and error makes the next open show the not-loaded state.
                    // devicesLoading is left alone, so a load still in flight writes its result
                    // afterwards.
                    devicesList.value = null
                    devicesError.value = null
                },
                sitesLoadingState.value,
                sitesListState.value,
                sitesErrorState.value,
                sitesAddingState.value,
                { loadSites(sitesScope, sitesLoadingState, sitesErrorState, currentToken, strings, sitesListState) },
                {
                    // Same reset as for devices, applied to the sites list and its error.
                    // sitesAddingState is not touched.
                    sitesListState.value = null
                    sitesErrorState.value = null
                },
                { domain: String ->
                    addSite(
                        currentToken, sitesScope, strings, sitesErrorState, sitesAddingState,
                        sitesListState, onSiteAdded, domain,
                    )
                },
                { site: SiteInfo ->
                    deleteSite(currentToken, sitesScope, strings, sitesErrorState, onSiteRemoved, sitesListState, site)
                },
            ),
            { showSettingsDialog.value = false },
        )
    }

    if (showProfileDialog.value) {
        // Built from the same state holders as the settings dialog, so lists loaded or edited in
        // one dialog already appear in the other.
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
                { domain: String ->
                    addSite(
                        currentToken, sitesScope, strings, sitesErrorState, sitesAddingState,
                        sitesListState, onSiteAdded, domain,
                    )
                },
                { site: SiteInfo ->
                    deleteSite(currentToken, sitesScope, strings, sitesErrorState, onSiteRemoved, sitesListState, site)
                },
            ),
            { showProfileDialog.value = false },
        )
    }
}

/**
 * The fixed height reserves room for the caption, countdown and IP lines, so the block's height
 * stays the same whichever lines are showing.
 */
private val StatusCaptionBlockHeight = 120.dp

/**
 * Lays out the status title, power button and caption area. The caption area reads
 * apparentIp.value directly, so it recomposes when VpnScreen's effect updates the IP.
 */
@Composable
private fun connectContent(
    status: ConnStatus,
    connected: Boolean,
    onDisconnect: () -> Unit,
    onConnect: () -> Unit,
    autoReconnectCountdown: Int?,
    s: AppStrings,
    connectAttempt: Int,
    maxConnectAttempts: Int,
    apparentIp: MutableState<String?>,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = status.text().uppercase(),
            color = statusColor(status),
            letterSpacing = 0.1.em,
            style = MaterialTheme.typography.h6,
        )

        // The action is chosen from the connected flag, not from status: while connected the
        // button disconnects, otherwise it connects.
        PowerButton(
            status = status,
            onClick = if (connected) onDisconnect else onConnect,
            modifier = Modifier.padding(top = 4.dp),
        )

        Box(
            modifier = Modifier.height(StatusCaptionBlockHeight), // фиксированный блок под подписью
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A null caption hides the caption line. The suffix is added only past the first
                // attempt, with more than one allowed, while connecting or searching. For example,
                // attempt 2 of 3 while Connecting shows the caption followed by a space and
                // connectAttemptSuffix(2, 3); attempt 1 shows the caption alone.
                status.caption()?.let { captionText ->
                    val attemptSuffix =
                        if (connectAttempt > 1 && maxConnectAttempts > 1 &&
                            (status == ConnStatus.Connecting || status == ConnStatus.SearchingServer)
                        ) {
                            " ${s.connectAttemptSuffix(connectAttempt, maxConnectAttempts)}"
                        } else {
                            ""
                        }
                    Text(
                        text = "$captionText$attemptSuffix",
                        modifier = Modifier.padding(top = 16.dp).widthIn(max = 280.dp),
                        color = MaterialTheme.colors.secondary,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                // Обратный отсчёт до авто-переподключения.
                autoReconnectCountdown?.let { seconds ->
                    Text(
                        text = s.autoReconnectCountdown(seconds),
                        modifier = Modifier.padding(top = 12.dp),
                        color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.caption,
                    )
                }

                // Внешний IP показываем только в стабильных состояниях (Disconnected/Connected).
                if (status == ConnStatus.Disconnected || status is ConnStatus.Connected) {
                    // A null IP shows no line, for example before the first successful lookup.
                    apparentIp.value?.let { ip ->
                        Text(
                            text = s.apparentIpLabel(ip),
                            modifier = Modifier.padding(top = 12.dp),
                            color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.caption,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Places the connect and mode-switcher blocks in a layout chosen from the box's aspect ratio, then
 * overlays the routes notice, the bottom row with settings and wordmark, the top-left exit/debug
 * row and the top-right theme and language controls. Each overlay is aligned to a box edge, so the
 * order here sets which one draws on top.
 */
@Composable
private fun BoxWithConstraintsScope.boxContent(
    routesUpdating: Boolean,
    strings: AppStrings,
    connectBlock: @Composable () -> Unit,
    modeSwitcherBlock: @Composable () -> Unit,
    isDarkTheme: Boolean,
    showSettingsDialog: MutableState<Boolean>,
    showProfileDialog: MutableState<Boolean>,
    onExit: () -> Unit,
    onDebug: () -> Unit,
    onToggleTheme: () -> Unit,
    onLocaleChanged: (String) -> Unit,
    currentToken: () -> String?,
    localeScope: CoroutineScope,
) {
    // A strict comparison: for example, 800 by 600 is landscape, while a square box uses the
    // stacked layout.
    val isLandscape = maxWidth > maxHeight
    if (isLandscape) {
        // Side by side when wider than tall.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 68.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Equal weights split the row into two halves, each centring its block.
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { connectBlock() }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { modeSwitcherBlock() }
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 68.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            connectBlock()
        }
        // In portrait the switcher is anchored 70 dp above the bottom edge, independent of the
        // column, so it stays put however tall the connect block grows.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 70.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            modeSwitcherBlock()
        }
    }

    // Sits 48 dp from the bottom, below the mode switcher's 70 dp anchor and above the bottom row.
    if (routesUpdating) {
        Text(
            text = strings.updatingRoutes,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 48.dp),
            color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.caption,
        )
    }

    // Settings and wordmark each take weight 1f, so the row is split evenly across the full width.
    Row(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Remembered without keys: the lambda captures the MutableState object, which VpnScreen
        // already remembers, so it never goes stale.
        val onSettingsClick = remember { { showSettingsDialog.value = true } }
        IconTextButton(
            { tint, iconSize ->
                Icon(Icons.Filled.Settings, contentDescription = null, tint = tint, modifier = Modifier.size(iconSize))
            },
            strings.settingsButton,
            onSettingsClick,
            Modifier.weight(1f),
        )
        // The wordmark opens the profile panel.
        val onProfileClick = remember { { showProfileDialog.value = true } }
        // The wordmark drawable follows the theme, and ContentScale.Fit keeps its aspect ratio
        // inside the 26 dp height.
        Image(
            painter = painterResource(
                if (isDarkTheme) Res.drawable.wordmark_ember else Res.drawable.wordmark_amber,
            ),
            contentDescription = null,
            modifier = Modifier
                .weight(1f)
                .height(26.dp)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onProfileClick),
            contentScale = ContentScale.Fit,
        )
    }
    // The exit and debug labels use clip before clickable, so the ripple and hit area follow the
    // rounded pill shape.
    Row(
        modifier = Modifier.align(Alignment.TopStart),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val muted = MaterialTheme.colors.secondary
        Text(
            text = strings.exit,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(onClick = onExit)
                .padding(horizontal = 11.dp, vertical = 4.dp),
            color = muted,
            fontSize = 12.sp,
        )
        // The debug action is only offered outside production.
        if (environment != Environment.PRODUCTION) {
            Text(
                text = strings.debug,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .clip(RoundedCornerShape(50))
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable(onClick = onDebug)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = muted,
                fontSize = 12.sp,
            )
        }
    }

    // Picks the first locale that differs from the current one, so the pill always offers a
    // language other than the active one.
    val nextLocale = AppLocale.entries.first { it != currentAppLocale }
    Row(
        modifier = Modifier.align(Alignment.TopEnd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ThemeToggleButton(isDarkTheme = isDarkTheme, onClick = onToggleTheme)

        val nextLang = nextLocale.code.uppercase()
        // Keyed on everything it captures, so the click lambda is rebuilt when the next locale or
        // a callback changes and never applies an outdated locale.
        val onLangClick: () -> Unit = remember(nextLocale, onLocaleChanged, currentToken, localeScope) {
            {
                // Applied locally first, then reported; with a token the change is also
                // synced in the background.
                setAppLocale(nextLocale)
                onLocaleChanged(nextLocale.code)
                // The token is read at click time. Without one, only the local change and the
                // callback happen.
                currentToken()?.let { tok ->
                    localeScope.launch { applyLocaleToDevices(tok, nextLocale) }
                }
            }
        }
        LanguagePill(
            text = nextLang,
            onClick = onLangClick,
            modifier = Modifier.padding(start = 10.dp),
        )
    }
}

/**
 * Connects ModeSwitcher to the screen's sites-list-mode state: a change is written to the local
 * state first, so the switcher updates at once, then it is reported to the caller.
 */
@Composable
private fun modeSwitcherContent(
    connectMode: ConnectMode,
    onConnectModeChange: (ConnectMode) -> Unit,
    onSitesListModeChanged: (SitesListMode) -> Unit,
    countryDisplayName: String?,
    connected: Boolean,
    sitesListModeState: MutableState<SitesListMode>
) {
    val sitesListMode = sitesListModeState.value
    // enabled is the inverse of connected, so the connect mode and sites list mode can only be
    // changed while disconnected.
    ModeSwitcher(
        current = connectMode,
        onChange = onConnectModeChange,
        sitesListMode = sitesListMode,
        onSitesListModeChange = { mode -> 
            sitesListModeState.value = mode
            onSitesListModeChanged(mode)
        },
        selectedCountryDisplayName = countryDisplayName,
        enabled = !connected
    )
}

// Top-level VpnScreen helpers: the two loaders that fetch devices and sites in a coroutine and
// push the results back into the screen's Compose state, and the site add and delete calls.

private fun loadDevices(
    devicesScope: CoroutineScope,
    devicesLoading: MutableState<Boolean>,
    devicesError: MutableState<String?>,
    currentToken: () -> String?,
    s: AppStrings,
    devicesList: MutableState<List<DeviceInfo>?>
) {
    // Loading is set and any old error cleared before launching, so the dialog reacts on the same
    // frame. The list keeps its previous value until a result arrives.
    devicesLoading.value = true
    devicesError.value = null
    devicesScope.launch {
        // The token is read inside the coroutine, so it reflects the session at the moment the
        // coroutine runs.
        val token = currentToken()
        if (token == null) {
            devicesError.value = s.notAuthorized
            devicesLoading.value = false
            return@launch
        }
        val result = DevicesClient.list(token)
        // On success only the list changes and the error stays null. On failure the error takes
        // the exception message, which can be null, and the old list is kept.
        result.onSuccess { devicesList.value = it }
        result.onFailure { devicesError.value = it.message }
        // Reached after either outcome, so the loading flag is cleared on both success and
        // failure.
        devicesLoading.value = false
    }
}

/**
 * Follows the same flow as loadDevices for the sites list: set loading, clear the error, read the
 * token inside the coroutine, then store either the list or the failure message and clear loading.
 */
private fun loadSites(
    sitesScope: CoroutineScope,
    sitesLoading: MutableState<Boolean>,
    sitesError: MutableState<String?>,
    currentToken: () -> String?,
    s: AppStrings,
    sitesList: MutableState<List<SiteInfo>?>
) {
    sitesLoading.value = true
    sitesError.value = null
    sitesScope.launch {
        val token = currentToken()
        if (token == null) {
            sitesError.value = s.notAuthorized
            sitesLoading.value = false
            return@launch
        }
        val result = SitesClient.list(token)
        result.onSuccess { sitesList.value = it }
        result.onFailure { sitesError.value = it.message }
        sitesLoading.value = false
    }
}

/**
 * Unlike the loaders, the token is checked before launching. A missing token sets the error
 * without ever raising siteAdding.
 */
private fun addSite(
    currentToken: () -> String?,
    sitesScope: CoroutineScope,
    s: AppStrings,
    sitesError: MutableState<String?>,
    siteAdding: MutableState<Boolean>,
    sitesList: MutableState<List<SiteInfo>?>,
    onSiteAdded: (SiteInfo) -> Unit,
    domain: String,
) {
    val token = currentToken() ?: run { sitesError.value = s.notAuthorized; return }
    siteAdding.value = true
    sitesScope.launch {
        // One domain is sent as a one-element list, and every returned site is merged. For
        // example, a current list [a, b] with returned [b, c] becomes [a, b, c]; distinctBy keeps
        // the first b, the one already listed. A null current list counts as empty.
        SitesClient.add(token, listOf(domain))
            .onSuccess { added ->
                // Merge the new sites into the current list, keeping one entry per id
                sitesList.value = (sitesList.value ?: emptyList()).plus(added).distinctBy { it.id }
                // Called once per returned site, after the list update and including sites that
                // were already present.
                added.forEach(onSiteAdded)
            }
            .onFailure { e -> sitesError.value = s.failedToAddSite(e.message) }
        // Runs after whichever branch ran, so the adding flag clears on failure too.
        siteAdding.value = false
    }
}

/**
 * Removes a site by id on the server, then locally. No progress flag is kept for deletes. The
 * token check happens before the launch, as in addSite.
 */
private fun deleteSite(
    currentToken: () -> String?,
    sitesScope: CoroutineScope,
    s: AppStrings,
    sitesError: MutableState<String?>,
    onSiteRemoved: (String) -> Unit,
    sitesList: MutableState<List<SiteInfo>?>,
    site: SiteInfo,
) {
    val token = currentToken() ?: run { sitesError.value = s.notAuthorized; return }
    sitesScope.launch {
        SitesClient.delete(token, site.id)
            .onSuccess {
                // A null list stays null. Otherwise every entry with the deleted id is dropped.
                sitesList.value = sitesList.value?.filter { it.id != site.id }
                // Reported only after a successful delete, once the local list has been updated.
                onSiteRemoved(site.id)
            }
            .onFailure { e -> sitesError.value = e.message }
    }
}
