package com.cynorio.backend

import com.cynorio.backend.model.BackendMode

import kotlinx.coroutines.CoroutineScope

/**
 * Tears the tunnel down if it is registered for [mode], then cleans up its state.
 */
internal class TunnelTeardown(
    private val backend: TunnelBackend,
    private val tunnel: Tunnel,
    private val mode: BackendMode
) : suspend (CoroutineScope) -> Unit {
    /**
     * Called under TunnelBackend's mutex from start and stop. For an unregistered tunnel only the
     * VPN service check has any effect.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Teardown must come before cleanup so the registered tunnel is stopped while its state
        // still exists.
        backend.tearDownIfRegistered(tunnel.id, mode)
        backend.cleanup(tunnel.id)
    }
}
