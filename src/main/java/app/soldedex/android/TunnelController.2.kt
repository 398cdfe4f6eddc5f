package app.soldedex.android

import com.cynorio.backend.model.BackendMode
import com.cynorio.parser.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.ServerInfo
import kotlin.time.Duration.Companion.seconds

// Holds the connection state and the connect logic that loads servers, starts the tunnel,
// waits for a healthy handshake and falls back to other servers when an attempt fails.
object TunnelController {

    // Config built from the current server list; handed to the backend on start.
    private var pendingConfig: Config? = null

    // Cleared on disconnect so an in-flight retry loop stops.
    @Volatile
    private var shouldBeConnected: Boolean = false

    // Server list used to (re)connect; the first entry is tried next.
    private var servers: List<ServerInfo> = emptyList()

    // Servers that failed before. Moved to the back of `servers` on every connect
    // so they are tried last.
    private val knownBadServerIds = mutableSetOf<String>()

    // Tries up to 3 distinct servers, each up to 3 times. A server that stays unhealthy
    // is marked bad and replaced while the network outside the tunnel works.
    private suspend fun connectWithRetryInternal(
        app: VpnApplication,
        token: String?,
        onAttempt: (attempt: Int) -> Unit
    ): Result<Unit> {
        // Reset up front so a failed or aborted connect never leaves the previous success flag
        // set.
        AuthStorage.wasConnected = false
        DevLog.event("connectWithRetry: hasToken=${token != null} servers.size(before)=${servers.size}")
        // Load the server list only when nothing is loaded yet.
        val needsOnDemandLoad = servers.isEmpty()
        var freshToken = token
        // Without a token nothing can be loaded, and an empty list fails just below.
        if (needsOnDemandLoad && freshToken != null) {
            val (r, t) = AuthStorage.withAuthRetry(freshToken) { tok ->
                loadServersOnDemand(tok)
            }
            freshToken = t
            DevLog.event("loadServers on-demand result: $r")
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
            val server = servers.firstOrNull() ?: return Result.failure(IllegalStateException("no servers left to try"))
            triedIds += server.id
            // Counts distinct servers, not tries, so retries on the same server do not advance it.
            onAttempt(triedIds.size)
            var sameServerAttempt = 1
            var healthy = false
            var trafficOk = false
            while (true) {
                DevLog.event(
                    "connect attempt ${triedIds.size}/3: server=${server.id} zone=${server.zone} endpoint=" +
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
                    awaitHandshake(app)
                } ?: false
                // A disconnect during the up-to-15s handshake wait is checked here, before logging
                // and probing, so the started tunnel is stopped at once.
                if (!shouldBeConnected) {
                    DevLog.event("connect: disconnect requested mid-handshake-wait, aborting")
                    app.backend.stop(1)
                    return Result.failure(IllegalStateException("disconnect requested"))
                }
                DevLog.event(
                    "handshake healthy=$healthy (transportState=" +
                        "${app.backend.status.first().activeTunnels[1]?.transportState})"
                )
                // Only a healthy handshake is checked for real traffic through the tunnel.
                trafficOk = healthy && withContext(Dispatchers.IO) {
                    probeTraffic()
                }
                DevLog.event("trafficOk=$trafficOk")
                if (trafficOk) {
                    AuthStorage.wasConnected = true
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
                    app.backend.stop(1)
                    continue
                }
                break
            }
            // Without internet outside the tunnel the server is not to blame: wait and check again.
            var realInternet = withContext(Dispatchers.IO) {
                hasRealInternet()
            }
            VpnApplication.hasNetwork.value = realInternet
            // Loops every 10s with no upper bound; only a disconnect request or returning internet
            // ends it.
            while (!realInternet) {
                if (!shouldBeConnected) {
                    app.backend.stop(1)
                    return Result.failure(IllegalStateException("disconnect requested"))
                }
                DevLog.event("connectWithRetry: no real internet outside the tunnel, retrying in 10s")
                delay(10.seconds)
                realInternet = withContext(Dispatchers.IO) {
                    hasRealInternet()
                }
                VpnApplication.hasNetwork.value = realInternet
            }
            // Marked bad only after the outside network is confirmed working, so a dropped local
            // connection never blames the server.
            knownBadServerIds += server.id
            // Replacement stops after three distinct servers or without a token; the fallback
            // failure then reports whether the handshake or the traffic check failed.
            if (triedIds.size < 3 && freshToken != null) {
                // withAuthRetry returns the token that was finally used; later requests go on with it.
                val (replaceResult, newToken) = AuthStorage.withAuthRetry(freshToken) { tok ->
                    replaceServer(tok, server, healthy)
                }
                DevLog.event("replaceServer result: $replaceResult")
                freshToken = newToken
                // Excludes both tried and known-bad ids, so a replacement is never a server that
                // failed in this or an earlier connect.
                val replacement = waitForReplacementServer(newToken, triedIds + knownBadServerIds)
                DevLog.event("replacement server: ${replacement?.id}")
                if (replacement == null) {
                    app.backend.stop(1)
                    return Result.failure(IllegalStateException("no replacement server available"))
                }
                // The replacement goes first so the next outer pass tries it; servers already
                // tried are dropped, so the list never brings one back.
                servers = listOf(replacement) + servers.drop(1).filter { it.id !in triedIds }
                rebuildConfig(servers)
                app.backend.stop(1)
                continue
            }
            app.backend.stop(1)
            return Result.failure(IllegalStateException(if (healthy) "no traffic after handshake" else "handshake timed out"))
        }
    }
}
