/*
 * When an active tunnel isn't Up.Healthy, checks connectivity on the IO dispatcher and stores the
 * result in hasNetwork; otherwise nothing changes.
 */
package app.soldedex.android

import com.cynorio.backend.Tunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun MainActivity.updateNetworkState(transportState: Tunnel.State) {
    if (tunnelActive && transportState !is Tunnel.State.Up.Healthy) {
        VpnApplication.hasNetwork.value =
            withContext(Dispatchers.IO) { TunnelController.checkTunnelConnectivity() }
    }
}
