package com.cynorio.backend.features

import kotlinx.coroutines.CoroutineScope

/** Starts [TunnelRecovery.runFailureRecovery] in the given scope. */
internal suspend fun TunnelRecovery.startFailureRecovery(
    scope: CoroutineScope,
): Unit = runFailureRecovery(scope)
