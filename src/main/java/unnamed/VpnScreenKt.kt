package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

// Top-level VpnScreen helpers: small read and write helpers for the Compose state cells used
// by the screen, plus the two loaders that fetch devices and sites in a coroutine and push the
// results back into that state.

// getValue/setValue helpers for Compose state
private fun readShowSettingsDialog(d: MutableState<Boolean>): Boolean = d.value
private fun writeShowSettingsDialog(d: MutableState<Boolean>, v: Boolean) { d.value = v }
private fun readShowProfileDialog(d: MutableState<Boolean>): Boolean = d.value
private fun writeShowProfileDialog(d: MutableState<Boolean>, v: Boolean) { d.value = v }
private fun readApparentIp(d: MutableState<String?>): String? = d.value
private fun writeApparentIp(d: MutableState<String?>, v: String?) { d.value = v }
private fun readSitesListMode(d: MutableState<SitesListMode>): SitesListMode = d.value
private fun writeSitesListMode(d: MutableState<SitesListMode>, v: SitesListMode) { d.value = v }
private fun readDevicesLoading(d: MutableState<Boolean>): Boolean = d.value
private fun writeDevicesLoading(d: MutableState<Boolean>, v: Boolean) { d.value = v }
private fun readDevicesList(d: MutableState<List<DeviceInfo>>): List<DeviceInfo> = d.value
private fun writeDevicesList(d: MutableState<List<DeviceInfo>>, v: List<DeviceInfo>) { d.value = v }
private fun readDevicesError(d: MutableState<String?>): String? = d.value
private fun writeDevicesError(d: MutableState<String?>, v: String?) { d.value = v }
private fun readSitesLoading(d: MutableState<Boolean>): Boolean = d.value
private fun writeSitesLoading(d: MutableState<Boolean>, v: Boolean) { d.value = v }
private fun readSitesList(d: MutableState<List<SiteInfo>>): List<SiteInfo> = d.value
private fun writeSitesList(d: MutableState<List<SiteInfo>>, v: List<SiteInfo>) { d.value = v }
private fun readSitesError(d: MutableState<String?>): String? = d.value
private fun writeSitesError(d: MutableState<String?>, v: String?) { d.value = v }
private fun readSiteAdding(d: MutableState<Boolean>): Boolean = d.value
private fun writeSiteAdding(d: MutableState<Boolean>, v: Boolean) { d.value = v }

private fun loadDevices(
    devicesScope: kotlinx.coroutines.CoroutineScope,
    devicesLoading: MutableState<Boolean>,
    devicesError: MutableState<String?>,
    currentToken: () -> String?,
    s: AppStrings,
    devicesList: MutableState<List<DeviceInfo>>
) {
    writeDevicesLoading(devicesLoading, true)
    writeDevicesError(devicesError, null)
    // The loading flag and cleared error are set before launching, so the UI shows the spinner at
    // once instead of after the coroutine is dispatched.
    devicesScope.launch {
        val token = currentToken()
        // With no token the list is left as it was and the error shows the localized notAuthorized
        // text; loading must still be reset here, since the early return skips the final reset.
        if (token == null) {
            writeDevicesError(devicesError, s.notAuthorized)
            writeDevicesLoading(devicesLoading, false)
            return@launch
        }
        val result = DevicesClient.list(token)
        // On failure the previous list is kept, so stale devices can show alongside the error; the
        // error text is the exception message and may be null.
        result.onSuccess { writeDevicesList(devicesList, it) }
        result.onFailure { writeDevicesError(devicesError, it.message) }
        // Reached after either outcome, so loading always ends false unless the scope is cancelled
        // or list throws.
        writeDevicesLoading(devicesLoading, false)
    }
}

private fun loadSites(
    sitesScope: kotlinx.coroutines.CoroutineScope,
    sitesLoading: MutableState<Boolean>,
    sitesError: MutableState<String?>,
    currentToken: () -> String?,
    s: AppStrings,
    sitesList: MutableState<List<SiteInfo>>
) {
    // Same order as loadDevices: flag and error are reset synchronously, before the token is read
    // inside the coroutine.
    writeSitesLoading(sitesLoading, true)
    writeSitesError(sitesError, null)
    sitesScope.launch {
        val token = currentToken()
        if (token == null) {
            writeSitesError(sitesError, s.notAuthorized)
            writeSitesLoading(sitesLoading, false)
            return@launch
        }
        val result = SitesClient.list(token)
        // A failed load keeps the last sites list in place and only sets the error.
        result.onSuccess { writeSitesList(sitesList, it) }
        result.onFailure { writeSitesError(sitesError, it.message) }
        // Must stay after both branches so a failure still clears the loading flag.
        writeSitesLoading(sitesLoading, false)
    }
}
