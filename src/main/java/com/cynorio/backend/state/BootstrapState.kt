/*
 * Closed set of backend startup stages: idle, DNS resolution, peer updating, done, or failed with
 * optional cause.
 */
package com.cynorio.backend.state

/**
 * Bootstrap lifecycle state for backend initialization.
 */
sealed class BootstrapState {
    data object None : BootstrapState()
    data object ResolvingDns : BootstrapState()
    object UpdatingPeers : BootstrapState()
    data object Complete : BootstrapState()
    data class Failed(val error: Throwable? = null) : BootstrapState()
}
