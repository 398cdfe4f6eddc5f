/*
 * Feeds each collected snapshot to an Ipv6SkipLogger; the call suspends until cancelled, since a
 * StateFlow never completes.
 */
package com.cynorio.backend.features

import kotlinx.coroutines.flow.StateFlow

internal suspend fun TunnelRecovery.collectIpv6Snapshots(
    snapshots: StateFlow<TunnelRecovery.Snapshot>,
): Unit = snapshots.collect(Ipv6SkipLogger(this))
