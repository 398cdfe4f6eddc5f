/*
 * Suspends until the backend reports the controller's tunnel as healthy.
 */
package app.soldedex.android

import com.cynorio.backend.Tunnel
import kotlinx.coroutines.flow.first

/** Waits until the tunnel is healthy. */
suspend fun awaitHealthyTunnel(app: VpnApplication): Boolean {
    app.backend.status.first { status ->
        status.activeTunnels[TunnelController.TUNNEL_ID]?.transportState is Tunnel.State.Up.Healthy
    }
    // Reached only once a healthy status arrives, so true is always returned.
    return true
}
