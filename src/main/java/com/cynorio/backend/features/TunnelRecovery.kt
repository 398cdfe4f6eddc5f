package com.cynorio.backend.features

import co.touchlab.kermit.Logger
import com.cynorio.backend.Tunnel
import com.cynorio.backend.state.BootstrapResolution
import com.cynorio.backend.state.BootstrapState
import com.cynorio.parser.PeerSection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Recovers a tunnel whose handshake fails: while [snapshots] say recovery should be active, it
 * resolves the endpoints of [peers] again and gives the engine the refreshed peers through [host];
 * where [ipStrategy] and the network allow it, it also tries the endpoints' IPv6 addresses.
 */
class TunnelRecovery(
    val tunnelId: Int,
    private val ipStrategy: Tunnel.IpStrategy,
    private val feature: Tunnel.Feature.Recovery,
    private val peers: List<PeerSection>,
    private val snapshots: StateFlow<Snapshot>,
    private val host: Host,
) {
    val log = Logger.withTag("TunnelRecovery")

    /** One recovery at a time, so the two jobs never update the peers at once. */
    private val mutex = Mutex()

    /**
     * What recovery decides on: the tunnel's state, its last endpoint resolution by peer key, the
     * network and whether the device is awake.
     */
    data class Snapshot(
        val shouldRecoveryBeActive: Boolean,
        val bootstrapPending: Boolean,
        val peerKeyResults: Map<String, Result<List<InetAddress>>>?,
        val networkHasIpv6: Boolean,
        val networkKey: String,
        val awake: Boolean,
    )

    interface Host {
        /** Sets the tunnel's bootstrap state, and its last resolution when [resolution] is given. */
        fun updateBootstrap(state: BootstrapState, resolution: BootstrapResolution? = null)

        /** Gives the engine [peers] in place of the running ones. */
        suspend fun updatePeers(peers: List<PeerSection>)
    }

    /** Starts the loggers and the recovery jobs that [feature] turns on, in [scope]. */
    fun start(scope: CoroutineScope) {
        scope.launch { collectFailureSnapshots(snapshots) }
        scope.launch { collectIpv6Snapshots(snapshots) }
        // StateFlow passes on only distinct snapshots, so each qualifying change triggers the
        // start once.
        if (feature.failureRecovery) scope.launch {
            snapshots.collect { snap ->
                if (isRecoveryActive(snap) && isBootstrapSettledOrIdle(snap)) {
                    startFailureRecovery(this@launch)
                }
            }
        }
        // isIpv6Candidate decides per snapshot; the loop itself rechecks through
        // isIpv6Recoverable.
        if (feature.ipv6EndpointRecovery) scope.launch {
            snapshots.collect { snap ->
                if (isIpv6Candidate(snap)) startIpv6Recovery(this@launch)
            }
        }
    }

    /** Refreshes the peers every [RETRY_INTERVAL_MS] while recovery should be active and bootstrap is settled. */
    suspend fun runFailureRecovery(scope: CoroutineScope) {
        // Rechecked each round against the latest snapshot. The refresh comes before the delay, so
        // the first one happens at once, then one every 5 s.
        while (scope.isActive && snapshots.value.let { isRecoveryActive(it) && isBootstrapSettledOrIdle(it) }) {
            refreshPeers(ipv6 = false)
            delay(RETRY_INTERVAL_MS)
        }
    }

    /** As [runFailureRecovery], with the endpoints' IPv6 addresses; skipped when [ipv6SkipReason] gives a reason. */
    suspend fun runIpv6EndpointRecoveryJob(scope: CoroutineScope) {
        // Checked once on entry; the loop below rechecks it every round.
        ipv6SkipReason(snapshots.value)?.let { reason ->
            log.d { "IPv6 recovery: skip ($reason) for tunnel $tunnelId" }
            return
        }
        while (scope.isActive && isIpv6Recoverable(snapshots.value)) {
            refreshPeers(ipv6 = true)
            delay(RETRY_INTERVAL_MS)
        }
    }

    /**
     * A pending bootstrap also stops the IPv6 loop.
     */
    fun isIpv6Recoverable(snapshot: Snapshot): Boolean =
        snapshot.shouldRecoveryBeActive && !snapshot.bootstrapPending && ipv6SkipReason(snapshot) == null

    /** Why IPv6 endpoint recovery cannot run for [snapshot], or null when it can. */
    fun ipv6SkipReason(snapshot: Snapshot): String? = when {
        ipStrategy == Tunnel.IpStrategy.Ipv4Only -> "ip strategy is Ipv4Only"
        !feature.ipv6EndpointRecovery -> "IPv6 endpoint recovery is off"
        !snapshot.networkHasIpv6 -> "network has no IPv6"
        !snapshot.awake -> "device is idle"
        // A null result map counts as having no IPv6 endpoint.
        snapshot.peerKeyResults.orEmpty().values.none { result ->
            result.getOrNull().orEmpty().any { it is Inet6Address }
        } -> "no peer endpoint resolved to IPv6"
        else -> null
    }

    /** ResolvingDns, UpdatingPeers, then Complete, or Failed when updating the peers throws. */
    private suspend fun refreshPeers(ipv6: Boolean) = mutex.withLock {
        host.updateBootstrap(BootstrapState.ResolvingDns)
        try {
            // A failed lookup is kept as a failed Result rather than thrown. Peers that share a
            // public key share one entry, and the last peer's result wins.
            val results = peers.associate { it.publicKey to resolve(it.endpoint) }
            // The resolution is published before the engine gets the new peers.
            host.updateBootstrap(BootstrapState.UpdatingPeers, BootstrapResolution(results))
            // getValue cannot miss, because every peer's key is in results.
            host.updatePeers(peers.map { it.withAddress(results.getValue(it.publicKey), ipv6) })
            host.updateBootstrap(BootstrapState.Complete)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.w(e) { "Recovery of tunnel $tunnelId failed" }
            // The loops keep retrying after the interval; Failed carries the exception.
            host.updateBootstrap(BootstrapState.Failed(e))
        }
    }

    private suspend fun resolve(endpoint: String): Result<List<InetAddress>> = withContext(Dispatchers.IO) {
        runCatching {
            // Drops the port and the IPv6 brackets: "[2001:db8::1]:51820" gives 2001:db8::1 and
            // "vpn.example.com:51820" gives vpn.example.com.
            InetAddress.getAllByName(endpoint.substringBeforeLast(':').removeSurrounding("[", "]")).toList()
        }
    }

    /** This peer with its endpoint on a resolved address of the wanted family; unchanged when there is none. */
    private fun PeerSection.withAddress(result: Result<List<InetAddress>>, ipv6: Boolean): PeerSection {
        // A failed resolution counts as no addresses, so the peer keeps its endpoint.
        val addresses = result.getOrNull().orEmpty()
        // IPv6 rounds take the first IPv6 address, Ipv4Only takes the first IPv4 address, and
        // otherwise the first address of either family, in resolver order.
        val address = when {
            ipv6 -> addresses.firstOrNull { it is Inet6Address }
            ipStrategy == Tunnel.IpStrategy.Ipv4Only -> addresses.firstOrNull { it is Inet4Address }
            else -> addresses.firstOrNull()
        } ?: return this
        // IPv6 is re-bracketed so the port split still works: 2001:db8::1 with port 51820 gives
        // "[2001:db8::1]:51820".
        val host = if (address is Inet6Address) "[${address.hostAddress}]" else address.hostAddress
        // The port is taken as it stands from the configured endpoint text.
        return copy(endpoint = "$host:${endpoint.substringAfterLast(':')}")
    }

    private companion object {
        const val RETRY_INTERVAL_MS = 5_000L
    }
}
