package com.cynorio.backend.features

import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs at Debug why IPv6 recovery is skipped while recovery is inactive
 * on a network that has IPv6.
 */
internal class Ipv6SkipLogger(
    private val recovery: TunnelRecovery,
) : FlowCollector<TunnelRecovery.Snapshot> {

    override suspend fun emit(snap: TunnelRecovery.Snapshot) {
        // Only inactive recovery on an IPv6-capable network is logged; every other snapshot is
        // ignored.
        if (!snap.shouldRecoveryBeActive && snap.networkHasIpv6) {
            val reason = recovery.ipv6SkipReason(snap)
            // A null reason means there is nothing to report, and no line is logged.
            if (reason != null) {
                recovery.log.d { "IPv6 recovery: skip ($reason) for tunnel ${recovery.tunnelId}" }
            }
        }
    }
}
