/*
 * Tracks the system default network through a ConnectivityManager callback and republishes it as a
 * NetworkSnapshot StateFlow, which is null until a default network is seen and after it is lost.
 * Callback events store the network, its capabilities and its link properties in three mutable
 * fields, then publish rebuilds a full snapshot from those fields. Events about any network other
 * than the tracked one are ignored. The callback is registered in the constructor, and stop
 * unregisters it without clearing the last published value.
 */
package com.cynorio.backend.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import co.touchlab.kermit.Logger
import java.net.Inet6Address
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Android network monitor using ConnectivityManager callback.
 *
 * Exposes the currently active default network as a StateFlow.
 */
class AndroidNetworkMonitor(
    context: Context,
) : NetworkMonitor {
    private val log = Logger.withTag("AndroidNetworkMonitor")
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _networkState = MutableStateFlow<NetworkSnapshot?>(null)
    override val networkState: StateFlow<NetworkSnapshot?> = _networkState.asStateFlow()

    /**
     * Capabilities and link properties are reset whenever the network changes, so data from a
     * previous network never mixes into a new snapshot.
     */
    private var currentNetwork: Network? = null
    private var currentCapabilities: NetworkCapabilities? = null
    private var currentLinkProperties: LinkProperties? = null

    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            // A new default network is published at once with isUsable false and hasIpv6 false,
            // until its capability and link events arrive.
            override fun onAvailable(network: Network) {
                currentNetwork = network
                currentCapabilities = null
                currentLinkProperties = null
                publish()
            }

            // Only loss of the tracked network sets the flow to null.
            override fun onLost(network: Network) {
                if (currentNetwork == network) {
                    currentNetwork = null
                    currentCapabilities = null
                    currentLinkProperties = null
                    _networkState.value = null
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                if (currentNetwork == network) {
                    currentCapabilities = capabilities
                    publish()
                }
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties,
            ) {
                if (currentNetwork == network) {
                    currentLinkProperties = linkProperties
                    publish()
                }
            }
        }

    /**
     * A registration failure is only logged, so the flow then stays null.
     */
    init {
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(callback)
        }.onFailure { error ->
            log.e(error) { "Failed to register default network callback" }
        }
    }

    /**
     * Single point of truth publication.
     *
     * [NetworkSnapshot] is emitted whenever a network is present; missing capabilities
     * count as unusable and missing link properties as no IPv6.
     */
    private fun publish() {
        // With no tracked network nothing is emitted, so the null set by onLost is kept.
        val network = currentNetwork ?: return
        val caps = currentCapabilities
        val lp = currentLinkProperties

        val key = network.toString()
        val hasIpv6 =
                lp?.linkAddresses?.any { it.address is Inet6Address && !it.address.isLinkLocalAddress } ?: false

        // Both INTERNET and VALIDATED are required, so a captive portal or a network that has not
        // passed validation counts as unusable.
        val usable = (caps !== null) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        _networkState.value = NetworkSnapshot(
            key = key,
            hasIpv6 = hasIpv6,
            isUsable = usable,
            network = network,
        )
    }

    /**
     * Unregistration failures are only logged.
     */
    fun stop() {
        runCatching {
            connectivityManager.unregisterNetworkCallback(callback)
        }.onFailure { error ->
            log.w(error) { "Failed to unregister network callback" }
        }
    }
}
