package app.soldedex.android

import com.cynorio.backend.Tunnel
import com.cynorio.backend.state.BackendStatus

/** True when tunnel 1 reports a healthy transport state. */
fun isReplacementHealthy(status: BackendStatus): Boolean =
    status.activeTunnels[TunnelController.TUNNEL_ID]?.transportState is Tunnel.State.Up.Healthy
