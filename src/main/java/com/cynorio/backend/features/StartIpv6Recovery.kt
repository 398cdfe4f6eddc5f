package com.cynorio.backend.features

import kotlinx.coroutines.CoroutineScope

/**
 * Starts [TunnelRecovery.runIpv6EndpointRecoveryJob] in the given scope.
 */
internal suspend fun TunnelRecovery.startIpv6Recovery(
    scope: CoroutineScope,
): Unit = runIpv6EndpointRecoveryJob(scope)
