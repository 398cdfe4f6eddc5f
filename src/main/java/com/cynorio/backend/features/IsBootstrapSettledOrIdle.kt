package com.cynorio.backend.features

/**
 * True when bootstrap is not pending, or recovery should not be active.
 */
internal suspend fun TunnelRecovery.isBootstrapSettledOrIdle(
    snapshot: TunnelRecovery.Snapshot,
): Boolean = !snapshot.bootstrapPending || !snapshot.shouldRecoveryBeActive
