package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// This file shows part 5 of 6 of the VpnScreen.kt top-level declarations. It builds the
// mode switcher block of the VPN screen and wires its connect-mode and sites-list-mode callbacks.
// Members used here but declared in other parts:
//   private fun vpnScreenLambda12(sitesListModeDelegate: MutableState<SitesListMode>): SitesListMode
//   private fun vpnScreenLambda13(sitesListModeDelegate: MutableState<SitesListMode>, mode: SitesListMode)
@Composable
private fun vpnScreenLambda38(
    connectMode: ConnectMode,
    onConnectModeChange: (ConnectMode) -> Unit,
    onSitesListModeChanged: (SitesListMode) -> Unit,
    countryDisplayName: String,
    connected: Boolean,
    sitesListModeDelegate: MutableState<SitesListMode>
) {
    // Reads the current sites-list mode from the shared state so the switcher always renders the
    // stored value rather than a separately held copy.
    val sitesListMode = vpnScreenLambda12(sitesListModeDelegate)
    // The switcher is disabled while connected. A sites-list change first writes the shared state,
    // then notifies the caller, so the caller already sees the new mode.
    ModeSwitcher(
        current = connectMode,
        onChange = onConnectModeChange,
        sitesListMode = sitesListMode,
        onSitesListModeChange = { mode -> 
            vpnScreenLambda13(sitesListModeDelegate, mode)
            onSitesListModeChanged(mode)
        },
        selectedCountryDisplayName = countryDisplayName,
        enabled = !connected
    )
}
