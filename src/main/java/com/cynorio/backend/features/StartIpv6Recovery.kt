package com.cynorio.backend.features

import kotlinx.coroutines.CoroutineScope

/**
 * Starts [TunnelRecovery.runIpv6EndpointRecoveryJob] in the given scope.
 */
internal suspend fun TunnelRecovery.startIpv6Recovery(
    recovery: TunnelRecovery,
    scope: CoroutineScope,
): Unit = recovery.runIpv6EndpointRecoveryJob(scope)
