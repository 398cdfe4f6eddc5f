package com.cynorio.backend.state

import com.cynorio.backend.Tunnel
import com.cynorio.parser.ActiveConfig

/**
 * A running tunnel: its transport state, its interface, the last endpoint resolution of its
 * recovery and what the engine last reported of it.
 */
data class ActiveTunnel(
    val transportState: Tunnel.State,
    val interfaceName: String?,
    val bootstrapState: BootstrapState = BootstrapState.None,
    val lastBootstrapResolution: BootstrapResolution? = null,
    val activeConfig: ActiveConfig? = null,
) {
    /** Recovery is worth running only while the interface is up without a handshake on a usable network. */
    fun shouldRecoveryBeActive(networkUsable: Boolean): Boolean =
        networkUsable && transportState is Tunnel.State.Up.HandshakeFailure
}
