package com.cynorio.backend

import com.cynorio.backend.model.BackendMode
import com.cynorio.backend.state.BackendStatus
import kotlinx.coroutines.flow.Flow

/**
 * Starts and stops tunnels and publishes their state.
 */
interface Backend {
    /**
     * Each value is a whole snapshot, with every running tunnel keyed by its id.
     */
    val status: Flow<BackendStatus>

    /** Brings [tunnel] up in [mode]; a tunnel already running under the same id is replaced. */
    suspend fun start(tunnel: Tunnel, mode: BackendMode): Result<Unit>

    /** Tears the tunnel with [id] down; an id that is not running is ignored. */
    suspend fun stop(id: Int)
}
