/*
 * Two composable dialogs: one for app settings with an in-place update flow and a network
 * sub-page, and one for account pages covering tariff, sites, devices and access code. Each dialog
 * keeps its current sub-page in remembered state. The title, the dismiss action and the content
 * are all derived from that state, so dismissing a sub-page returns to the main list instead of
 * closing the dialog. Slow work arrives as suspend lambdas or as callbacks on a data object. The
 * dialogs launch that work in coroutines or hand it to the owner, then redraw from the state it
 * sets. formatIsoDate renders every timestamp shown.
 */
package unnamed

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.VpnKey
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Renders an ISO-8601 timestamp as a medium-length localized date in the app's chosen language and
 * the device's time zone. Any parse or format failure returns the input unchanged, so a malformed
 * string, or one without an offset, is shown as received. The zone is applied after the offset is
 * dropped. An instant late in the UTC day can therefore show as the next calendar day on a device
 * whose zone is ahead of UTC.
 */
private fun formatIsoDate(iso: String): String = runCatching {
    // OffsetDateTime.parse needs an offset or a Z suffix. Converting to an Instant discards that
    // offset, so only withZone below decides which day is printed.
    val instant = java.time.OffsetDateTime.parse(iso).toInstant()
    // The locale is built from the app's language code rather than the system locale, so month
    // names follow the in-app language setting.
    java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)
        .withLocale(java.util.Locale(currentAppLocale.code))
        .withZone(java.time.ZoneId.systemDefault())
        .format(instant)
}.getOrDefault(iso)

/**
 * Settings dialog with three pages: the main list, a network page, and an error page for a failed
 * install. Passing checkForUpdate as null removes the whole update section, and passing
 * onOpenVpnSettings as null removes the system VPN row. fetchIpv6Status reports 1 for enabled and
 * 0 for disabled; any other value is treated as not connected.
 */
@Composable
fun SettingsDialog(
    isConnected: Boolean,
    activePeerIps: List<String>,
    fetchIpv6Status: suspend () -> Int,
    autostartSupported: Boolean,
    getAutostartEnabled: suspend () -> Boolean,
    setAutostartEnabled: suspend (Boolean) -> Unit,
    onOpenVpnSettings: (() -> Unit)? = null,
    checkForUpdate: (suspend () -> Result<AppVersionInfo>)?,
    installUpdate: (suspend (AppVersionInfo, (UpdateProgress) -> Unit) -> Result<Unit>)?,
    onRestart: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Strings are resolved once per composition and reused by every page below.
    val s = strings()
    // This scope is tied to the composition, so an install or autostart write still running is
    // cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // Starts false and is overwritten only when autostart is supported, so the switch shows off
    // until the read returns.
    var autostartEnabled by remember { mutableStateOf(false) }
    // Non-null only when the check found a version that differs from the running one. A non-null
    // value drives the update row.
    var updateInfo by remember { mutableStateOf<AppVersionInfo?>(null) }
    // Current install phase, as reported by installUpdate's callback. Null means no install is
    // running, which is the only state in which the row starts an install.
    var updateStep by remember { mutableStateOf<UpdateProgress?>(null) }
    // Once true, the update row stops offering an install and offers a restart instead.
    var updateDone by remember { mutableStateOf(false) }
    // A non-null message replaces the entire dialog content with the error page until it is
    // dismissed.
    var updateError by remember { mutableStateOf<String?>(null) }
    var updateChecked by remember { mutableStateOf(false) }
    // Null means the main list; NETWORK means the network sub-page.
    var settingsPage by remember { mutableStateOf<SettingsPage?>(null) }

    // Does nothing unless an update is known and an installer was supplied. Each progress step
    // reported by the installer is written to updateStep, so the row's icon and text follow the
    // install as it runs. On failure the message becomes updateError, which switches the dialog to
    // the error page.
    fun startUpdate() {
        val info = updateInfo ?: return
        if (installUpdate == null) return
        scope.launch {
            // installUpdate is a parameter, so the null check above smart-casts it and it can be
            // called directly here.
            installUpdate(info) { step -> updateStep = step }
                .onSuccess { updateDone = true }
                .onFailure { updateError = strings().cannotUpdateReason(it.message) }
            // Reset after both outcomes. After success updateDone decides the row's text and
            // click, and after failure the row becomes clickable again for another attempt.
            updateStep = null
        }
    }

    // Runs once when the dialog first enters composition. The autostart state is read only where
    // it is supported, and a failed update check sets neither updateInfo nor updateChecked, so no
    // update row appears. A latest version equal to this app's is no update: the up-to-date row
    // shows instead.
    LaunchedEffect(Unit) {
        if (autostartSupported) autostartEnabled = getAutostartEnabled()
        checkForUpdate?.invoke()?.onSuccess {
            // When the version property is unset, null never equals the fetched version, so any
            // successful check offers an update.
            if (it.version != System.getProperty("vpnpro.version")) updateInfo = it
            updateChecked = true
        }
    }

    // The error page takes precedence over everything in the title, the dismiss action and the
    // content alike. Clearing it returns to whichever page settingsPage still names.
    val showingError = updateError != null
    val title = when {
        showingError -> s.errorTitle
        settingsPage == SettingsPage.NETWORK -> s.networkSettingsTitle
        else -> s.settingsTitle
    }
    // Dismiss acts as back navigation: from the error page or the network page it only clears that
    // state, and only on the main list does it close the dialog through onDismiss.
    val dismiss = when {
        // The outer braces are the when branch and the inner braces are the lambda it yields, so
        // the branch returns a function rather than running the assignment.
        showingError -> { { updateError = null } }
        settingsPage == SettingsPage.NETWORK -> { { settingsPage = null } }
        else -> onDismiss
    }

    // One dialog frame hosts every page; only the title, the dismiss action and the content change
    // between them.
    VpnDialog(title = title, onDismiss = dismiss) {
        when {
            showingError -> {
                Text(updateError ?: "", color = MaterialTheme.colors.onSurface)
            }
            settingsPage == SettingsPage.NETWORK -> {
                // Remembered inside this branch, so the status is discarded on leaving the page
                // and fetched again on the next visit. Null shows the checking label meanwhile.
                val ipv6Status = remember { mutableStateOf<Int?>(null) }
                LaunchedEffect(Unit) {
                    // isConnected is read once when the effect starts, and a keyed-on-Unit effect
                    // does not restart when it changes, so the shown status stays fixed while the
                    // page is open. When disconnected, the value 2 is stored, which maps to the
                    // not-connected label.
                    if (isConnected && ipv6Status.value != 1) {
                        ipv6Status.value = fetchIpv6Status()
                    } else if (!isConnected) {
                        ipv6Status.value = 2
                    }
                }
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(text = s.ipv6LeakProtectionLabel, color = MaterialTheme.colors.onSurface)
                    // Mapping: null shows checking, 1 shows enabled in the primary colour, 0 shows
                    // disabled in the error colour, and any other number, including the 2 set
                    // above, shows not connected.
                    val (statusText, statusColor) = when (ipv6Status.value) {
                        null -> s.checkingLabel to MaterialTheme.colors.onSurface
                        1 -> s.enabledLabel to MaterialTheme.colors.primary
                        0 -> s.disabledLabel to MaterialTheme.colors.error
                        else -> s.notConnectedLabel to MaterialTheme.colors.onSurface
                    }
                    Text(
                        text = statusText,
                        color = statusColor,
                        modifier = Modifier.padding(top = 2.dp),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(text = s.activeServersLabel, color = MaterialTheme.colors.onSurface)
                    // An empty list shows the not-connected label; otherwise the IPs are joined in
                    // order, so ["a", "b"] becomes "a, b".
                    val servers = if (activePeerIps.isEmpty()) s.notConnectedLabel
                        else activePeerIps.joinToString(", ")
                    Text(
                        text = servers,
                        color = MaterialTheme.colors.onSurface,
                        modifier = Modifier.padding(top = 2.dp),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            else -> {
                // Update section / status (only if provided)
                if (checkForUpdate != null) {
                    // Copied to a local so the null check smart-casts; a delegated var cannot be
                    // smart-cast.
                    val info = updateInfo
                    if (info != null) {
                        // A finished install outranks any step, and with no step running the row
                        // offers the fetched version.
                        val updateText = when {
                            updateDone -> s.updateInstalledRestart
                            updateStep == UpdateProgress.DOWNLOADING -> s.updateDownloading
                            updateStep == UpdateProgress.VERIFYING -> s.updateVerifying
                            updateStep == UpdateProgress.INSTALLING -> s.updateInstalling
                            else -> s.updateAvailable(info.version)
                        }
                        // Both DOWNLOADING and INSTALLING show a spinner, and VERIFYING shows a
                        // check icon. When idle or finished, the update icon is shown, because
                        // updateStep is null in both cases.
                        SettingsRow(
                            icon = { color, size ->
                                when (updateStep) {
                                    UpdateProgress.DOWNLOADING -> CircularProgressIndicator(
                                        modifier = Modifier.size(size),
                                        color = color,
                                        strokeWidth = 2.dp,
                                    )
                                    UpdateProgress.VERIFYING -> Icon(
                                        imageVector = Icons.Outlined.Verified,
                                        contentDescription = null,
                                        tint = color,
                                        modifier = Modifier.size(size),
                                    )
                                    UpdateProgress.INSTALLING -> CircularProgressIndicator(
                                        modifier = Modifier.size(size),
                                        color = color,
                                        strokeWidth = 2.dp,
                                    )
                                    null -> Icon(
                                        imageVector = Icons.Outlined.SystemUpdate,
                                        contentDescription = null,
                                        tint = color,
                                        modifier = Modifier.size(size),
                                    )
                                }
                            },
                            text = updateText,
                            onClick = when {
                                // After success the row restarts the app, and with no step running
                                // it starts the install. While a step is in progress no handler is
                                // passed.
                                updateDone -> {
                                    { onRestart() }
                                }
                                updateStep == null -> {
                                    { startUpdate() }
                                }
                                else -> null
                            },
                        )
                    } else if (updateChecked) {
                        // Reached only when the check succeeded and reported the running version,
                        // since updateChecked is set only on success.
                        SettingsRow(
                            icon = { color, size ->
                                Icon(
                                    imageVector = Icons.Outlined.SystemUpdate,
                                    contentDescription = null,
                                    tint = color,
                                    modifier = Modifier.size(size),
                                )
                            },
                            text = s.upToDateLabel,
                        )
                    }
                }

                // Network settings (IPv6, active servers)
                SettingsRow(
                    icon = { color, size ->
                        Icon(
                            imageVector = Icons.Outlined.Lan,
                            contentDescription = null,
                            tint = color,
                            modifier = Modifier.size(size),
                        )
                    },
                    text = s.networkSettingsButton,
                    onClick = { settingsPage = SettingsPage.NETWORK },
                )

                // Autostart toggle
                if (autostartSupported) {
                    // The switch flips at once from local state, and setAutostartEnabled runs
                    // afterwards in the dialog scope. A failed write is not reflected back into
                    // the switch.
                    SettingsRow(
                        icon = { color, size ->
                            Icon(
                                imageVector = Icons.Outlined.PowerSettingsNew,
                                contentDescription = null,
                                tint = color,
                                modifier = Modifier.size(size),
                            )
                        },
                        text = s.autostartLabel,
                        trailing = {
                            Switch(
                                checked = autostartEnabled,
                                onCheckedChange = { enabled ->
                                    autostartEnabled = enabled
                                    scope.launch { setAutostartEnabled(enabled) }
                                },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = MaterialTheme.colors.primary,
                                    checkedTrackColor = MaterialTheme.colors.primary.copy(alpha = 0.5f),
                                    uncheckedThumbColor = MaterialTheme.colors.secondary,
                                    uncheckedTrackColor = MaterialTheme.colors.secondary.copy(alpha = 0.4f),
                                ),
                            )
                        },
                    )
                }

                // Shortcut to the system VPN settings
                if (onOpenVpnSettings != null) {
                    // Shown only when a handler for the system VPN settings was supplied, together
                    // with the hint text beneath it.
                    SettingsRow(
                        icon = { color, size ->
                            Icon(
                                imageVector = Icons.Outlined.VpnKey,
                                contentDescription = null,
                                tint = color,
                                modifier = Modifier.size(size),
                            )
                        },
                        text = s.openSystemVpnSettings,
                        onClick = onOpenVpnSettings,
                    )
                    // The hint sits directly under the VPN settings row and shares its visibility.
                    Text(
                        text = s.systemVpnSettingsHint,
                        color = MaterialTheme.colors.secondary.copy(alpha = 0.7f),
                        fontSize = 11.sp,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                    )
                }

                // App version (small, centered at bottom)
                val version = System.getProperty("vpnpro.version") ?: "dev"
                // Uses the same version property as the update check and falls back to "dev", so a
                // build without it shows "vdev".
                Text(
                    text = "v$version",
                    color = MaterialTheme.colors.secondary.copy(alpha = 0.7f),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                )
            }
        }
    }
}

/**
 * Account dialog with four sub-pages. The tariff is fetched once with the current token. Lists,
 * loading flags and errors come from data, which the owner fills: opening the sites or devices
 * page calls its load callback, and closing it calls the matching closed callback. hasStoredCode
 * controls the access-code row, and storedCode supplies what that page shows.
 */
@Composable
fun ProfileDialog(
    hasStoredCode: Boolean,
    storedCode: String?,
    data: SettingsDialogData,
    currentToken: () -> String?,
    onLogout: () -> Unit,
    onDismiss: () -> Unit,
) {
    val s = strings()
    // Stays null when there is no token or the fetch fails, in which case no tariff row is shown
    // and the details page cannot open.
    var tariffInfo by remember { mutableStateOf<TariffInfo?>(null) }
    var showTariffDetails by remember { mutableStateOf(false) }
    // Null means the main list; each value selects one sub-page.
    var profilePage by remember { mutableStateOf<ProfilePage?>(null) }
    // Holds the text of the add-site field. It survives switching pages because it is remembered
    // at dialog level.
    var domainField by remember { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current

    // Runs once per dialog opening. A failed fetch is turned into null with no message shown.
    LaunchedEffect(Unit) {
        currentToken()?.let {
            tariffInfo = TariffClient.fetch(it).getOrNull()
        }
    }

    // Tariff details take precedence in the title, but only while tariffInfo is known.
    val title = when {
        showTariffDetails && tariffInfo != null -> s.tariffDetailsTitle
        profilePage == ProfilePage.DEVICES -> s.myDevicesTitle
        profilePage == ProfilePage.SITES -> s.mySitesTitle
        profilePage == ProfilePage.CODE -> s.accessCodeTitle
        else -> s.profileTitle
    }
    // Closing the devices or sites page first returns to the main list and then notifies the
    // owner. Closing the code page only returns.
    val dismiss = when {
        showTariffDetails && tariffInfo != null -> { { showTariffDetails = false } }
        profilePage == ProfilePage.DEVICES -> { { profilePage = null; data.onDevicesClosed() } }
        profilePage == ProfilePage.SITES -> { { profilePage = null; data.onSitesClosed() } }
        profilePage == ProfilePage.CODE -> { { profilePage = null } }
        else -> onDismiss
    }
    VpnDialog(title = title, onDismiss = dismiss) {
        when {
            profilePage == ProfilePage.DEVICES -> {
                // Loading outranks an error, and an error outranks an empty list; a null list
                // counts as empty.
                when {
                    data.devicesLoading -> Text(s.loading)
                    data.devicesError != null -> Text(s.failedToLoadDevices(data.devicesError))
                    data.devicesList.isNullOrEmpty() -> Text(s.noDevices)
                    else -> data.devicesList.forEach { device ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null or blank name falls back to the placeholder, and the current
                            // device gets the suffix appended, as in name + suffix.
                            val name = device.name?.takeIf { it.isNotBlank() } ?: s.noDeviceName
                            val label = if (device.isCurrent) name + s.thisDeviceSuffix else name
                            Text(
                                text = label,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.weight(1f).padding(end = 8.dp),
                            )
                            // Unparseable creation times are shown raw because formatIsoDate falls
                            // back to its input.
                            Text(
                                text = formatIsoDate(device.createdAt),
                                maxLines = 1,
                                color = MaterialTheme.colors.secondary,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
            profilePage == ProfilePage.SITES -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The field is disabled while data reports that a site is being added.
                    TextField(
                        value = domainField,
                        onValueChange = { domainField = it },
                        modifier = Modifier
                            .weight(1f)
                            .clip(vpnTextFieldShape)
                            .border(1.dp, vpnBorderColor(), vpnTextFieldShape),
                        enabled = !data.siteAdding,
                        placeholder = { Text("example.com", color = MaterialTheme.colors.secondary) },
                        singleLine = true,
                        shape = vpnTextFieldShape,
                        colors = vpnTextFieldColors(),
                    )
                    // Input is trimmed, and whitespace-only input is ignored. For example, "
                    // example.com " is passed as "example.com". The field is cleared as soon as
                    // the domain is handed to onAddSite, without waiting for the add to finish.
                    SubtleTextButton(
                        text = s.addSiteButton,
                        onClick = {
                            val domain = domainField.trim()
                            if (domain.isNotEmpty()) { data.onAddSite(domain); domainField = "" }
                        },
                        modifier = Modifier.padding(start = 10.dp),
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Same precedence as the devices page: loading, then error, then empty, then the
                // list.
                when {
                    data.sitesLoading -> Text(s.loading)
                    data.sitesError != null -> Text(s.failedToLoadSites(data.sitesError))
                    data.sitesList.isNullOrEmpty() -> Text(s.noSites)
                    else -> data.sitesList.forEach { site ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(site.domain, overflow = TextOverflow.Ellipsis, maxLines = 1, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f).padding(end = 8.dp))
                            // Each row passes its whole site object to the owner's delete
                            // callback.
                            SubtleTextButton(
                                text = s.deleteSite,
                                onClick = { data.onDeleteSite(site) },
                            )
                        }
                    }
                }
            }
            // With no stored code this branch shows nothing; the row that opens it is gated
            // separately by hasStoredCode.
            profilePage == ProfilePage.CODE -> if (storedCode != null) {
                // The same formatted text is displayed and copied, so the clipboard receives
                // exactly what the user sees.
                val formatted = formatCodeInput(storedCode)
                Text(
                    text = s.accessCodeBody,
                    color = MaterialTheme.colors.onSurface,
                )
                Text(
                    text = formatted,
                    color = MaterialTheme.colors.primary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth(),
                )
                SubtleTextButton(
                    text = s.copy,
                    onClick = { clipboard.setText(AnnotatedString(formatted)) },
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            showTariffDetails && tariffInfo != null -> {
                // tariffInfo is a delegated var, so it cannot be smart-cast even though the branch
                // condition just checked it.
                val info = tariffInfo!!
                Text(
                    text = s.tariffDetailType(info.type),
                    color = MaterialTheme.colors.onSurface,
                )
                Text(
                    text = s.tariffDetailActive(info.active),
                    color = MaterialTheme.colors.onSurface,
                    modifier = Modifier.padding(top = 6.dp),
                )
                // Optional tariff fields are shown only when present, and their dates go through
                // formatIsoDate.
                info.endAt?.let {
                    Text(
                        text = s.tariffDetailEndAt(formatIsoDate(it)),
                        color = MaterialTheme.colors.onSurface,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                info.lockAt?.let {
                    Text(
                        text = s.tariffDetailLockAt(formatIsoDate(it)),
                        color = MaterialTheme.colors.onSurface,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                info.description?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colors.secondary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
            }
            else -> {
                // The tariff row exists only after a successful fetch, and it is the only way to
                // open the details page.
                tariffInfo?.let { info ->
                    SettingsRow(
                        icon = { color, size ->
                            Icon(
                                imageVector = Icons.Outlined.Info,
                                contentDescription = null,
                                tint = color,
                                modifier = Modifier.size(size),
                            )
                        },
                        text = s.tariffLabel(info.label),
                        onClick = { showTariffDetails = true },
                    )
                }
                // Switches to the sites page and asks the owner to load; the page then shows
                // whatever loading, error or list state data reports.
                SettingsRow(
                    icon = { color, size ->
                        Icon(
                            imageVector = Icons.Outlined.Language,
                            contentDescription = null,
                            tint = color,
                            modifier = Modifier.size(size),
                        )
                    },
                    text = s.sitesButton,
                    onClick = { profilePage = ProfilePage.SITES; data.onLoadSites() },
                )
                // Same pattern as sites: switch to the devices page, then ask the owner to load.
                SettingsRow(
                    icon = { color, size ->
                        Icon(
                            imageVector = Icons.Outlined.Devices,
                            contentDescription = null,
                            tint = color,
                            modifier = Modifier.size(size),
                        )
                    },
                    text = s.devicesButton,
                    onClick = { profilePage = ProfilePage.DEVICES; data.onLoadDevices() },
                )
                if (hasStoredCode) {
                    SettingsRow(
                        icon = { color, size ->
                            Icon(
                                imageVector = Icons.Outlined.Key,
                                contentDescription = null,
                                tint = color,
                                modifier = Modifier.size(size),
                            )
                        },
                        text = s.myCode,
                        onClick = { profilePage = ProfilePage.CODE },
                    )
                }
                // Logout is handed straight to the caller; this dialog neither closes itself nor
                // clears its own state.
                SettingsRow(
                    icon = { color, size ->
                        Icon(
                            imageVector = Icons.Outlined.Logout,
                            contentDescription = null,
                            tint = color,
                            modifier = Modifier.size(size),
                        )
                    },
                    text = s.logOut,
                    onClick = onLogout,
                )
            }
        }
    }
}
