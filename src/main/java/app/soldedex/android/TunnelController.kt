package app.soldedex.android

import com.cynorio.backend.Tunnel
import com.cynorio.backend.model.BackendMode
import com.cynorio.parser.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.ServerInfo
import unnamed.ServersClient
import unnamed.buildMultiExitConfigText
import java.util.LinkedHashSet
import kotlin.time.Duration.Companion.seconds

/**
 * Single chokepoint for tunnel connect calls. Connects are serialized
 * through [connectMutex] and retried, and the config for the selected
 * exit is kept in [pendingConfig].
 *
 * Two paths:
 * - [connectIfNotBusy] — returns null at once when another connect holds
 *   the lock.
 * - [connectWithRetry] — waits for the lock and reports each attempt
 *   through a progress callback so callers can update their status line.
 *
 * Both rebuild nothing themselves; [pendingConfig] comes from the server
 * list loaded by [loadServers]. Call [selectZone] before connecting to
 * switch exits.
 */
object TunnelController {
    const val TUNNEL_ID = 1

    const val MAX_CONNECT_ATTEMPTS = 3

    /**
     * Latest fleet we've fetched from the backend, in fetch order. Empty until [loadServers]. A
     * connect tries [currentServer] next; a pinned zone's server goes first in the config only.
     */
    var servers: List<ServerInfo> = emptyList()
        private set

    /** Config for the current preferred zone, or null before a fleet is loaded. */
    var pendingConfig: Config? = null
        private set

    /** Zone name of [pendingConfig]; null before a fleet is loaded. */
    var currentZone: String? = null
        private set

    /** The server in use: the first listed one of [currentZone], which [pendingConfig] puts first. */
    val currentServer: ServerInfo? get() = servers.firstOrNull { it.zone == currentZone }

    // Servers that failed before. Moved to the back of `servers` on every connect so they are tried
    // last, and excluded when waiting for a replacement server; a replacement that proves healthy
    // is removed again.
    private val knownBadServerIds: MutableSet<String> = LinkedHashSet()

    // Serializes connects and reconnects.
    private val connectMutex = Mutex()

    /** True when we expect the tunnel to be up. Cleared on disconnect so an in-flight retry loop stops. */
    @Volatile
    var shouldBeConnected: Boolean = false
        private set

    /**
     * Fetch the fleet and rebuild [pendingConfig] for the user's
     * preferred zone. Persists nothing — call [selectZone] to change
     * the active exit.
     */
    suspend fun loadServers(authToken: String): Result<List<ServerInfo>> {
        val result = ServersClient.fetch(authToken)
        result.onSuccess { fetched ->
            servers = fetched
            // An empty fleet still replaces servers but keeps the previous pendingConfig and
            // currentZone.
            if (fetched.isNotEmpty()) rebuildConfig(fetched)
        }
        return result
    }

    private suspend fun rebuildConfig(fetched: List<ServerInfo>) {
        val selected = AuthStorage.selectedZone()
        val ordered = if (selected != null) {
            // Moves the saved zone's server to the front and keeps the rest in fetch order; if the
            // saved zone is absent from the fleet, the fetched order is used unchanged.
            fetched.firstOrNull { it.zone == selected }?.let { chosen ->
                listOf(chosen) + fetched.filterNot { it === chosen }
            } ?: fetched
        } else fetched
        val (configText, included) = buildMultiExitConfigText(
            servers = ordered,
            zoneRanges = emptyMap(),
            privateKey = AuthStorage.privateKey().toBase64(),
        )
        pendingConfig = Config.parseQuickString(configText)
        // included is assumed non-empty here; rebuildConfig only runs for a non-empty fleet, so
        // the first included exit names the zone actually placed first in the config.
        currentZone = included.first().zone
    }

    /**
     * Rebuild [pendingConfig] around a newly-selected exit so subsequent
     * connects use it. Also persists the selection.
     */
    suspend fun selectZone(zone: String?) {
        AuthStorage.setSelectedZone(zone)
        // The selection is persisted even with no fleet loaded; the next loadServers applies it.
        if (servers.isNotEmpty()) rebuildConfig(servers)
    }

    /**
     * True for either connect path, since both hold connectMutex for their whole run.
     */
    fun isConnecting(): Boolean = connectMutex.isLocked

    /**
     * Run a connect with retries. Returns null if another attempt is
     * in progress (caller can ignore). Sets [shouldBeConnected] to
     * whether the connect succeeded.
     */
    suspend fun connectIfNotBusy(app: VpnApplication, token: String?): Boolean? {
        // tryLock instead of lock, so a second caller returns null at once rather than queueing
        // behind the running connect.
        if (!connectMutex.tryLock()) return null
        return try {
            // Set before connecting so isConnecting and shouldBeConnected both read as "wanted up"
            // while attempts run; overwritten with the outcome afterwards.
            shouldBeConnected = true
            app.clearVpnRevokedFlag()
            connectWithRetryInternal(app, token) {}
                .also { shouldBeConnected = it.isSuccess }
                .isSuccess
        } finally {
            // Unlocks in finally so a throwing connect never leaves the mutex held, which would
            // make every later connectIfNotBusy return null.
            connectMutex.unlock()
        }
    }

    /**
     * Wait for any running connect to finish, then connect with retries,
     * reporting each attempt to [onAttempt]. Sets [shouldBeConnected] to
     * whether the connect succeeded.
     */
    suspend fun connectWithRetry(
        app: VpnApplication,
        token: String?,
        onAttempt: (Int) -> Unit,
    ): Result<Unit> = connectMutex.withLock {
        shouldBeConnected = true
        app.clearVpnRevokedFlag()
        connectWithRetryInternal(app, token, onAttempt)
            .also { shouldBeConnected = it.isSuccess }
    }

    // Tries up to 3 distinct servers, each up to 3 times. A server that stays unhealthy
    // is marked bad and replaced while the network outside the tunnel works.
    private suspend fun connectWithRetryInternal(
        app: VpnApplication,
        token: String?,
        onAttempt: (attempt: Int) -> Unit
    ): Result<Unit> {
        // Reset up front so a failed or aborted connect never leaves the previous success flag
        // set.
        AuthStorage.setWasConnected(false)
        DevLog.event("connectWithRetry: hasToken=${token != null} servers.size(before)=${servers.size}")
        // Load the server list only when nothing is loaded yet.
        val needsOnDemandLoad = servers.isEmpty()
        var freshToken = token
        // Without a token nothing can be loaded, and an empty list fails just below.
        if (needsOnDemandLoad && freshToken != null) {
            val (loadResult, newToken) = AuthStorage.withAuthRetry(freshToken) { tok ->
                fetchServers(tok)
            }
            freshToken = newToken
            DevLog.event("loadServers on-demand result: $loadResult")
        }
        DevLog.event("connectWithRetry: servers.size=${servers.size} ids=${servers.map { it.id }}")
        if (servers.isEmpty()) return Result.failure(IllegalStateException("no servers loaded"))
        // Split keeps the server order inside each group; when every server is in the bad set, the
        // list and config stay as they are.
        val (bad, fresh) = servers.partition { it.id in knownBadServerIds }
        if (fresh.isNotEmpty()) {
            servers = fresh + bad
            rebuildConfig(servers)
        }
        val triedIds = mutableSetOf<String>()
        while (true) {
            if (!shouldBeConnected) return Result.failure(IllegalStateException("disconnect requested"))
            val server = currentServer ?: return Result.failure(IllegalStateException("no servers left to try"))
            triedIds += server.id
            // Counts distinct servers, not tries, so retries on the same server do not advance it.
            onAttempt(triedIds.size)
            var sameServerAttempt = 1
            var healthy = false
            var trafficOk = false
            while (true) {
                DevLog.event(
                    "connect attempt ${triedIds.size}/$MAX_CONNECT_ATTEMPTS: server=${server.id} zone=${server.zone} endpoint=" +
                        "${server.endpoint} (same-server try $sameServerAttempt/3)"
                )
                // Read on every try because rebuildConfig may have replaced it after a server
                // switch.
                val config = pendingConfig
                    ?: return Result.failure(IllegalStateException("no server config loaded yet"))
                val startResult = app.backend.start(SimpleTunnel, BackendMode.Vpn(config))
                DevLog.event("backend.start result: $startResult")
                // A backend start failure ends the whole connect at once, with no retry and no
                // server switch.
                if (startResult.isFailure) return startResult.map { }
                // Handshake wait is capped at 15s; a timeout counts as not healthy.
                healthy = withTimeoutOrNull(15.seconds) {
                    awaitHealthyTunnel(app)
                } ?: false
                // A disconnect during the up-to-15s handshake wait is checked here, before logging
                // and probing, so the started tunnel is stopped at once.
                if (!shouldBeConnected) {
                    DevLog.event("connect: disconnect requested mid-handshake-wait, aborting")
                    app.backend.stop(TUNNEL_ID)
                    return Result.failure(IllegalStateException("disconnect requested"))
                }
                DevLog.event(
                    "handshake healthy=$healthy (transportState=" +
                        "${app.backend.status.first().activeTunnels[TUNNEL_ID]?.transportState})"
                )
                // Only a healthy handshake is checked for real traffic through the tunnel.
                trafficOk = healthy && withContext(Dispatchers.IO) {
                    checkConnectivityOnRetry()
                }
                DevLog.event("trafficOk=$trafficOk")
                if (trafficOk) {
                    AuthStorage.setWasConnected(true)
                    // A server that works again leaves the bad set, so later connects no longer
                    // push it to the back.
                    knownBadServerIds -= server.id
                    return Result.success(Unit)
                }
                // Three tries per server: tries 1 and 2 stop the tunnel and restart; the third
                // falls through to the outside-internet check.
                if (sameServerAttempt < 3) {
                    sameServerAttempt++
                    DevLog.event("connect: server=${server.id} not healthy yet, retrying same server ($sameServerAttempt/3)")
                    app.backend.stop(TUNNEL_ID)
                    continue
                }
                break
            }
            // Without internet outside the tunnel the server is not to blame: wait and check again.
            var realInternet = withContext(Dispatchers.IO) {
                checkRealInternetConnectivity()
            }
            VpnApplication.hasNetwork.value = realInternet
            // Loops every 10s with no upper bound; only a disconnect request or returning internet
            // ends it.
            while (!realInternet) {
                if (!shouldBeConnected) {
                    app.backend.stop(TUNNEL_ID)
                    return Result.failure(IllegalStateException("disconnect requested"))
                }
                DevLog.event("connectWithRetry: no real internet outside the tunnel, retrying in 10s")
                delay(10.seconds)
                realInternet = withContext(Dispatchers.IO) {
                    checkRealInternetConnectivity()
                }
                VpnApplication.hasNetwork.value = realInternet
            }
            // Marked bad only after the outside network is confirmed working, so a dropped local
            // connection never blames the server.
            knownBadServerIds += server.id
            // Replacement stops after three distinct servers or without a token; the fallback
            // failure then reports whether the handshake or the traffic check failed.
            if (triedIds.size < MAX_CONNECT_ATTEMPTS && freshToken != null) {
                // withAuthRetry returns the token that was finally used; later requests go on with it.
                val (replaceResult, newToken) = AuthStorage.withAuthRetry(freshToken) { tok ->
                    replaceCurrentServer(tok, server, healthy)
                }
                DevLog.event("replaceServer result: $replaceResult")
                freshToken = newToken
                // Excludes both tried and known-bad ids, so a replacement is never a server that
                // failed in this or an earlier connect.
                val replacement = waitForReplacementServer(newToken, triedIds + knownBadServerIds, server.zone)
                DevLog.event("replacement server: ${replacement?.id}")
                if (replacement == null) {
                    app.backend.stop(TUNNEL_ID)
                    return Result.failure(IllegalStateException("no replacement server available"))
                }
                // The replacement takes the tried server's place, so the next outer pass tries it
                // and the other zones keep theirs; servers already tried are dropped, so the list
                // never brings one back.
                servers = servers.map { if (it.id == server.id) replacement else it }.filter { it.id !in triedIds }
                rebuildConfig(servers)
                app.backend.stop(TUNNEL_ID)
                continue
            }
            app.backend.stop(TUNNEL_ID)
            return Result.failure(IllegalStateException(if (healthy) "no traffic after handshake" else "handshake timed out"))
        }
    }

    /**
     * Periodically checks tunnel health while [isStillActive] returns true.
     * If the tunnel stops working while real internet is available, re-checks a few times,
     * then replaces the server and reconnects.
     *
     * [onReconnecting] is called with true when recovery starts and with false once recovery finishes
     * (success or failure), so the UI can show/hide a "restoring connection" indicator.
     * [token] is used for the authenticated server replacement.
     *
     * Returns true when monitoring stops because it is no longer active or the user disconnected,
     * and false when recovery gives up.
     */
    suspend fun monitorHealth(app: VpnApplication, token: String?, onReconnecting: (Boolean) -> Unit, isStillActive: () -> Boolean): Boolean {
        var nextDelaySeconds = 60
        while (true) {
            if (!isStillActive()) return true

            // The first check waits 60s so a freshly started tunnel can settle; every later check
            // waits 30s.
            delay(nextDelaySeconds.seconds)
            nextDelaySeconds = 30

            if (!isStillActive()) return true
            // The user disconnected while we were asleep: stop monitoring instead of
            // reacting to the tunnel going down as if it were a failure.
            if (!shouldBeConnected) return true

            // The tunnel must be up and healthy before probing through it.
            val status = app.backend.status.first()
            // Slot 1 is the tunnel this controller starts with start(SimpleTunnel, ...) and stops
            // with stop(TUNNEL_ID); a missing entry counts as not up.
            val tunnel = status.activeTunnels[TUNNEL_ID]
            val transportUp = tunnel?.transportState is Tunnel.State.Up.Healthy

            // The probe runs only when the transport reports Healthy, so a down tunnel never costs
            // a network round trip.
            val healthy = transportUp && withContext(Dispatchers.IO) { monitorHealthOk() }
            if (healthy) {
                DevLog.event("monitorHealth: check ok")
                continue
            }
            DevLog.event("monitorHealth: connectivity check failed, server=${currentServer?.id}")

            // Check real internet outside the tunnel. Without it the problem is local and
            // replacing the server will not help; re-check until the network returns or
            // monitoring stops.
            var realInternet = withContext(Dispatchers.IO) { monitorHealthRealInternet() }
            // Published so the UI reflects local connectivity even while the tunnel is being
            // diagnosed.
            VpnApplication.hasNetwork.value = realInternet
            while (!realInternet) {
                if (!isStillActive() || !shouldBeConnected) return true
                DevLog.event("monitorHealth: no real internet outside the tunnel, retrying in 10s")
                delay(10.seconds)
                realInternet = withContext(Dispatchers.IO) { monitorHealthRealInternet() }
                VpnApplication.hasNetwork.value = realInternet
            }

            // Real internet is fine but the tunnel is not responding. Re-check a few times
            // before treating the server as broken.
            var tunnelHealthy = false
            var attempt = 1
            // attempt starts at 1 and is bumped before each try, so this makes exactly two
            // re-checks (logged as 2/3 and 3/3), 5s apart.
            while (!tunnelHealthy && attempt < 3) {
                attempt++
                DevLog.event("monitorHealth: server=${currentServer?.id} re-checking before banning ($attempt/3)")
                delay(5.seconds)
                val stillUp = app.backend.status.first().activeTunnels[TUNNEL_ID]?.transportState is Tunnel.State.Up.Healthy
                tunnelHealthy = stillUp && withContext(Dispatchers.IO) { checkConnectivityOnMonitor() }
            }
            if (tunnelHealthy) {
                DevLog.event("monitorHealth: check ok on retry, server recovered on its own")
                continue
            }

            // A server is needed to name in replaceServer and to mark bad; with none, recovery
            // cannot proceed.
            val before = currentServer ?: run {
                DevLog.event("monitorHealth: no server to fall back to, giving up")
                return false
            }
            val bearerToken = token ?: run {
                DevLog.event("monitorHealth: no auth token, giving up")
                return false
            }
            // Every path after this point, including returns inside the lock and thrown errors,
            // reaches the finally that reports false.
            onReconnecting(true)

            try {
                // Holding connectMutex keeps a user connect from interleaving with the swap of
                // servers, config and tunnel.
                connectMutex.withLock {
                    // Marked bad before asking for a replacement so waitForReplacementServer will
                    // not hand the same server back.
                    knownBadServerIds.add(before.id)

                    // withAuthRetry may refresh the token; effectiveToken is used afterwards so
                    // the wait does not reuse a stale one.
                    val (replaced, effectiveToken) = AuthStorage.withAuthRetry(bearerToken) { currentToken ->
                        replaceCurrentServerNoTraffic(currentToken, before)
                    }
                    DevLog.event("monitorHealth: replaceServer result: $replaced")
                    val newServer = waitForReplacementServer(effectiveToken, knownBadServerIds, before.zone)
                    DevLog.event("monitorHealth: replacement server=${newServer?.id}")
                    if (newServer == null) {
                        // No replacement server available: give up.
                        return false
                    }

                    // Only the failed server is swapped; the remaining servers keep their order,
                    // e.g. [A, B, C] with B failing becomes [A, N, C].
                    servers = servers.map { if (it.id == before.id) newServer else it }
                    // rebuildConfig is expected to fill pendingConfig, which is read back below.
                    rebuildConfig(servers)
                    // Stop the current tunnel before starting it again with the new config.
                    app.backend.stop(TUNNEL_ID)

                    val config = pendingConfig
                    if (config == null) {
                        return false
                    }
                    // A failed start ends monitoring with false rather than retrying another
                    // server.
                    val reconnected = app.backend.start(SimpleTunnel, BackendMode.Vpn(config))
                    DevLog.event("monitorHealth: reconnect result=$reconnected")
                    if (reconnected.isFailure) {
                        return false
                    }

                    // Probe the replacement for up to 15s; a healthy one is no longer considered bad.
                    val connectedHealthy = withTimeoutOrNull(15.seconds) {
                        // A timeout yields null, treated as unhealthy; the server then stays in
                        // knownBadServerIds and monitoring continues on the next cycle.
                        monitorHealthReplacementHealthy(app)
                    } ?: false
                    DevLog.event("monitorHealth: replacement server=${newServer.id} healthy=$connectedHealthy")
                    if (connectedHealthy) {
                        knownBadServerIds.remove(newServer.id)
                    }
                }
            } finally {
                onReconnecting(false)
            }
        }
    }

    // Polls the server list up to 20 times, 500 ms apart, for a server of `zone`
    // whose id is not in `excludeIds`. A failed fetch counts as an empty attempt.
    // Returns null if no such server shows up.
    private suspend fun waitForReplacementServer(tok: String, excludeIds: Set<String>, zone: String): ServerInfo? {
        repeat(20) {
            // The delay comes before the first fetch, so the earliest result arrives after 500 ms
            // and the worst case is about 10 s.
            delay(500)
            // A failed fetch skips to the next attempt without returning, so one network error
            // does not end the wait.
            val fresh = ServersClient.fetch(tok).getOrNull() ?: return@repeat
            val other = fresh.firstOrNull { it.id !in excludeIds && it.zone == zone }
            if (other != null) return other
        }
        return null
    }

    // Opens a TCP connection to the probe address ("host:port" from VPNPRO_PROBE_ADDRESS or
    // vpnpro.probeAddress, 1.1.1.1:443 by default) to check that traffic gets out.
    // Returns false on any error or after a 4 s timeout.
    fun checkTunnelConnectivity(): Boolean = try {
        val probe = System.getenv("VPNPRO_PROBE_ADDRESS") ?: System.getProperty("vpnpro.probeAddress") ?: "1.1.1.1:443"
        // use closes the socket on success and on failure, so no probe leaks a descriptor.
        java.net.Socket().use { sock ->
            sock.connect(java.net.InetSocketAddress(probe.substringBeforeLast(':'), probe.substringAfterLast(':').toInt()), 4000)
        }
        true
    } catch (e: Exception) {
        DevLog.event("checkTunnelConnectivity failed: ${e.javaClass.simpleName}: ${e.message}")
        false
    }

    // Stops the tunnel and clears the persisted connected flag.
    suspend fun disconnect(app: VpnApplication) {
        // Cleared before stopping so readers of this volatile flag see the disconnect intent even
        // while stop is still running.
        shouldBeConnected = false
        // TUNNEL_ID is SimpleTunnel's id, so this stops the tunnel that object describes.
        app.backend.stop(TUNNEL_ID)
        AuthStorage.setWasConnected(false)
    }

    fun clear() {
        pendingConfig = null
        servers = emptyList()
        currentZone = null
        // Bad-server ids are dropped too, so servers excluded before clear become eligible again.
        knownBadServerIds.clear()
        shouldBeConnected = false
    }

    // Minimal Tunnel impl — no-op updateState, id 1, never metered,
    // no scripts, IPv4-only.
    object SimpleTunnel : Tunnel {
        override val id: Int = TUNNEL_ID
        override val name: String = "soldedex"
        override val isMetered = false
        override val scriptsEnabled = false
        override val ipStrategy: Tunnel.IpStrategy = Tunnel.IpStrategy.Ipv4Only
        override fun updateState(state: Tunnel.State) = Unit
        override val features: Set<Tunnel.Feature> = setOf(
            Tunnel.Feature.Recovery(true, true)
        )
    }
}
