package com.cynorio.backend.state

/**
 * What the backend is running, by tunnel id.
 */
data class BackendStatus(
    val activeTunnels: Map<Int, ActiveTunnel> = emptyMap(),
)
