package com.cynorio.backend.features

/** True when the recovery job should be active. */
internal suspend fun TunnelRecovery.isRecoveryActive(
    snapshot: TunnelRecovery.Snapshot,
): Boolean = snapshot.shouldRecoveryBeActive
