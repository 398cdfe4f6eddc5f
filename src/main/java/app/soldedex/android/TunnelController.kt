package app.soldedex.android

import com.cynorio.parser.Config
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.ServerInfo
import unnamed.ServersClient
import unnamed.buildMultiExitConfigText
import java.util.LinkedHashSet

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

    /** Latest fleet we've fetched from the backend. Empty until [loadServers]. */
    var servers: List<ServerInfo> = emptyList()
        private set

    /** Config for the current preferred zone, or null before a fleet is loaded. */
    var pendingConfig: Config? = null
        private set

    /** Zone name of [pendingConfig]; null before a fleet is loaded. */
    var currentZone: String? = null
        private set

    private val knownBadServerIds: MutableSet<String> = LinkedHashSet()

    private val connectMutex = Mutex()

    /** True when we expect the tunnel to be up. */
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
            pool = emptyMap(),
            userPrivateKeyB64 = AuthStorage.privateKey().toBase64(),
            userAgent = "app.soldedex.android",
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
    suspend fun selectZone(zone: String) {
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
    suspend fun connectIfNotBusy(app: VpnApplication, token: String): Boolean? {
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
        token: String,
        onAttempt: (Int) -> Unit,
    ): Result<Unit> = connectMutex.withLock {
        shouldBeConnected = true
        app.clearVpnRevokedFlag()
        connectWithRetryInternal(app, token, onAttempt)
            .also { shouldBeConnected = it.isSuccess }
    }

}
