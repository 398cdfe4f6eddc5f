/*
 * Flow collector that writes each received snapshot, via its string form, to the owning recovery's
 * debug log, holding no state between calls.
 */
package com.cynorio.backend.features

import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs every [TunnelRecovery.Snapshot] to the recovery log.
 */
internal class FailureStateLogger(
    private val recovery: TunnelRecovery,
) : FlowCollector<TunnelRecovery.Snapshot> {

    override suspend fun emit(snap: TunnelRecovery.Snapshot) {
        recovery.log.d { "Running with state $snap" }
    }
}
