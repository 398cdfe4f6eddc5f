/*
 * Builds a TunnelRecovery.Snapshot from an active tunnel, a network snapshot and an awake flag,
 * acting as a suspend function value.
 */
package com.cynorio.backend

import com.cynorio.backend.features.TunnelRecovery
import com.cynorio.backend.state.ActiveTunnel
import com.cynorio.backend.state.BootstrapState
import com.cynorio.backend.system.NetworkSnapshot

internal class RecoverySnapshotFactory :
    suspend (ActiveTunnel, NetworkSnapshot, Boolean) -> TunnelRecovery.Snapshot {
    /**
     * The second argument is true only while bootstrap is ResolvingDns or UpdatingPeers. Peer key
     * results are null when no bootstrap resolution exists.
     */
    override suspend fun invoke(
        tunnel: ActiveTunnel,
        network: NetworkSnapshot,
        awake: Boolean
    ) = TunnelRecovery.Snapshot(
        tunnel.shouldRecoveryBeActive(network.isUsable),
        tunnel.bootstrapState is BootstrapState.ResolvingDns ||
            tunnel.bootstrapState is BootstrapState.UpdatingPeers,
        tunnel.lastBootstrapResolution?.peerKeyResults,
        network.hasIpv6,
        network.key,
        awake
    )
}
