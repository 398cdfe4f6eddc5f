package com.cynorio.backend.features

/** True when the snapshot is recoverable through the IPv6 endpoint recovery job. */
internal suspend fun TunnelRecovery.isIpv6Candidate(
    snapshot: TunnelRecovery.Snapshot,
): Boolean = isIpv6Recoverable(snapshot)
