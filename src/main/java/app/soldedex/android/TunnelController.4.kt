package app.soldedex.android

import com.cynorio.parser.Config
import com.cynorio.backend.Tunnel
import unnamed.ServerInfo
import unnamed.ServersClient

// Holds the pending tunnel Config, the server list, the current zone
// and the ids of servers known to be bad.
object TunnelController {
    private var currentZone: String? = null

    private var pendingConfig: Config? = null

    @Volatile
    private var shouldBeConnected = false

    private var servers: List<ServerInfo> = emptyList()

    private val knownBadServerIds = mutableSetOf<String>()

    // Polls the server list up to 20 times, 500 ms apart, for a server whose
    // id is not in `excludeIds`. A failed fetch counts as an empty attempt.
    // Returns null if no such server shows up.
    private suspend fun waitForReplacementServer(tok: String, excludeIds: Set<String>): ServerInfo? {
        repeat(20) {
            // The delay comes before the first fetch, so the earliest result arrives after 500 ms
            // and the worst case is about 10 s.
            kotlinx.coroutines.delay(500)
            // A failed fetch skips to the next attempt without returning, so one network error
            // does not end the wait.
            val fresh = ServersClient.fetch(tok).getOrNull() ?: return@repeat
            val other = fresh.firstOrNull { it.id !in excludeIds }
            if (other != null) return other
        }
        return null
    }

    // Opens a TCP connection to 1.1.1.1:443 to check that traffic gets out.
    // Returns false on any error or after a 4 s timeout.
    fun checkTunnelConnectivity(): Boolean = try {
        // use closes the socket on success and on failure, so no probe leaks a descriptor.
        java.net.Socket().use { sock ->
            sock.connect(java.net.InetSocketAddress("1.1.1.1", 443), 4000)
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
        // The 1 matches SimpleTunnel's id, so this stops the tunnel that object describes.
        app.backend.stop(1)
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
        override val id: Int = 1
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
