package app.soldedex.android

import com.cynorio.backend.Tunnel
import com.cynorio.backend.model.BackendMode
import com.cynorio.parser.Config
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.ServerInfo

object TunnelController {

    private var pendingConfig: Config? = null

    // Serializes connects and reconnects.
    private val connectMutex = Mutex()
    // True while the user wants to be connected.
    @Volatile private var shouldBeConnected: Boolean = false

    // Known servers; the first entry is the one currently in use.
    private var servers: List<ServerInfo> = emptyList()
    // Servers that failed the health checks. Excluded when waiting for a replacement server;
    // a replacement that proves healthy is removed again.
    private val knownBadServerIds = mutableSetOf<String>()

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
            // with stop(1); a missing entry counts as not up.
            val tunnel = status.activeTunnels[1]
            val transportUp = tunnel?.transportState is Tunnel.State.Up.Healthy

            // The probe runs only when the transport reports Healthy, so a down tunnel never costs
            // a network round trip.
            val healthy = transportUp && withContext(Dispatchers.IO) { probeTunnelOk() }
            if (healthy) {
                DevLog.event("monitorHealth: check ok")
                continue
            }
            DevLog.event("monitorHealth: connectivity check failed, server=${servers.firstOrNull()?.id}")

            // Check real internet outside the tunnel. Without it the problem is local and
            // replacing the server will not help; re-check until the network returns or
            // monitoring stops.
            var realInternet = withContext(Dispatchers.IO) { probeRealInternet() }
            // Published so the UI reflects local connectivity even while the tunnel is being
            // diagnosed.
            VpnApplication.hasNetwork.value = realInternet
            while (!realInternet) {
                if (!isStillActive() || !shouldBeConnected) return true
                DevLog.event("monitorHealth: no real internet outside the tunnel, retrying in 10s")
                delay(10.seconds)
                realInternet = withContext(Dispatchers.IO) { probeRealInternet() }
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
                DevLog.event("monitorHealth: server=${servers.firstOrNull()?.id} re-checking before banning ($attempt/3)")
                delay(5.seconds)
                val stillUp = app.backend.status.first().activeTunnels[1]?.transportState is Tunnel.State.Up.Healthy
                tunnelHealthy = stillUp && withContext(Dispatchers.IO) { probeTunnelStillOk() }
            }
            if (tunnelHealthy) {
                DevLog.event("monitorHealth: check ok on retry, server recovered on its own")
                continue
            }

            // A server is needed to name in replaceServer and to mark bad; with none, recovery
            // cannot proceed.
            val before = servers.firstOrNull() ?: run {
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
                        api.replaceServer(currentToken, before)
                    }
                    DevLog.event("monitorHealth: replaceServer result: $replaced")
                    val newServer = waitForReplacementServer(effectiveToken, knownBadServerIds)
                    DevLog.event("monitorHealth: replacement server=${newServer?.id}")
                    if (newServer == null) {
                        // No replacement server available: give up.
                        return false
                    }

                    // Only the head is swapped; the remaining servers keep their order, e.g. [A,
                    // B, C] becomes [N, B, C].
                    servers = listOf(newServer) + servers.drop(1)
                    // rebuildConfig is expected to fill pendingConfig, which is read back below.
                    rebuildConfig(servers)
                    // Stop the current tunnel before starting it again with the new config.
                    app.backend.stop(1)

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
                        replacementHealthy(app)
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
}
