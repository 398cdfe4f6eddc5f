package com.cynorio.backend.system

import kotlinx.coroutines.flow.StateFlow

/**
 * Network monitor contract that exposes the currently active network.
 */
interface NetworkMonitor {
    /**
     * Null means no default network is currently known.
     */
    val networkState: StateFlow<NetworkSnapshot?>
}
