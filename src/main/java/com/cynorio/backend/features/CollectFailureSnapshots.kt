/*
 * Hands each collected snapshot to a FailureStateLogger, suspending until cancelled because
 * StateFlow collection never completes.
 */
package com.cynorio.backend.features

import kotlinx.coroutines.flow.StateFlow

internal suspend fun TunnelRecovery.collectFailureSnapshots(
    snapshots: StateFlow<TunnelRecovery.Snapshot>,
): Unit = snapshots.collect(FailureStateLogger(this))
