/*
 * Carries state and callbacks for a settings dialog that has a devices section and a sites
 * section.
 */
package unnamed

data class SettingsDialogData(
    val devicesLoading: Boolean,
    val devicesList: List<DeviceInfo>?,
    val devicesError: String?,
    val onLoadDevices: () -> Unit,
    val onDevicesClosed: () -> Unit,
    val sitesLoading: Boolean,
    val sitesList: List<SiteInfo>?,
    val sitesError: String?,
    val siteAdding: Boolean,
    val onLoadSites: () -> Unit,
    val onSitesClosed: () -> Unit,
    val onAddSite: (String) -> Unit,
    val onDeleteSite: (SiteInfo) -> Unit
)
