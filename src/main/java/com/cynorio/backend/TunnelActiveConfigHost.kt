/*
 * Connects an ActiveConfigMonitor to one tunnel: it reads the tunnel's active config from the
 * engine in the given mode and stores updates in the tunnel's state.
 */
package com.cynorio.backend

import com.cynorio.backend.features.ActiveConfigMonitor
import com.cynorio.backend.model.BackendMode
import com.cynorio.parser.ActiveConfig

internal class TunnelActiveConfigHost(
    private val backend: TunnelBackend,
    private val tunnel: Tunnel,
    private val mode: BackendMode
) : ActiveConfigMonitor.Host {
    override suspend fun getActiveConfig(): ActiveConfig? {
        // Returns null when no handle is registered for the tunnel, so the engine is never queried
        // then.
        val handle = backend.byTunnelId[tunnel.id] ?: return null
        return backend.engine.getActiveConfig(handle, mode)
    }

    override fun updateActiveConfig(config: ActiveConfig) {
        backend.updateActiveTunnel(tunnel.id) { at ->
            at.copy(activeConfig = config)
        }
    }
}
