package com.cynorio.backend.system

import android.net.Network

/**
 * Immutable network state published by [NetworkMonitor] via StateFlow.
 * [isUsable] reflects whether the network has the INTERNET and VALIDATED capabilities.
 */
data class NetworkSnapshot(
    val key: String,
    val hasIpv6: Boolean,
    val isUsable: Boolean,
    val network: Network?,
) {
    /**
     * True whenever a network is attached, even if isUsable is false.
     */
    fun hasNetwork(): Boolean = network != null
}
