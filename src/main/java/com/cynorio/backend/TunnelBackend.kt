/*
 * Brings VPN tunnels up and down in a fixed order and keeps one entry per tunnel in the status
 * flow. start and stop share one mutex. start starts the foreground VpnService, runs the PreUp
 * scripts, turns the engine on with a builder from that service, runs PostUp, publishes the entry,
 * updates the notification and launches the tunnel's jobs; a failure at any step runs the teardown
 * instead. tearDownIfRegistered (PreDown, engine off, PostDown, service stop) and cleanup (cancel
 * jobs, drop the entry, report Down) are the internal steps for taking a tunnel down. byTunnelId
 * and registrations are the shared state these steps read and clear.
 */
package com.cynorio.backend

import android.content.Intent
import android.net.VpnService
import co.touchlab.kermit.Logger
import com.cynorio.backend.engine.TunnelEngine
import com.cynorio.backend.features.ActiveConfigMonitor
import com.cynorio.backend.features.TunnelRecovery
import com.cynorio.backend.model.BackendMode
import com.cynorio.backend.service.TunnelVpnService
import com.cynorio.backend.state.ActiveTunnel
import com.cynorio.backend.state.BackendStatus
import com.cynorio.backend.state.BootstrapResolution
import com.cynorio.backend.state.BootstrapState
import com.cynorio.backend.system.NetworkMonitor
import com.cynorio.backend.system.NetworkSnapshot
import com.cynorio.backend.system.PowerManager
import com.cynorio.parser.Config
import com.cynorio.parser.PeerSection
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs tunnels through [TunnelEngine] and, for [BackendMode.Vpn], the [TunnelVpnService]; publishes
 * each running tunnel in [status]. Starts and stops are serialized.
 */
class TunnelBackend(
    private val scope: CoroutineScope,
    private val provider: ApplicationProvider,
    private val networkMonitor: NetworkMonitor,
) : Backend {
    private val _status = MutableStateFlow(BackendStatus())
    override val status: StateFlow<BackendStatus> = _status.asStateFlow()

    internal val engine = TunnelEngine()
    internal val shellExecutor = ShellExecutor()

    /** The engine handle of each tunnel that is turned on. */
    internal val byTunnelId = ConcurrentHashMap<Int, Int>()

    private class Registration(val tunnel: Tunnel, val mode: BackendMode, val jobs: Job)

    private val registrations = ConcurrentHashMap<Int, Registration>()
    private val powerManager by lazy { PowerManager(provider) }
    private val mutex = Mutex()
    private var vpnService: TunnelVpnService? = null

    init {
        // StateFlow skips values equal to the last one, so an update that changes nothing causes
        // no UI refresh.
        scope.launch { status.collect { provider.refreshStatusUi() } }
    }

    override suspend fun start(tunnel: Tunnel, mode: BackendMode): Result<Unit> = mutex.withLock {
        // A tunnel still registered under this id is torn down first.
        TunnelTeardown(this, tunnel, mode)(scope)
        // This is a supervisor child of the scope's job: cancelling the scope stops the tunnel's
        // jobs, one job failing does not cancel the other, and cleanup cancels it to stop them
        // all.
        val jobs = SupervisorJob(scope.coroutineContext[Job])
        registrations[tunnel.id] = Registration(tunnel, mode, jobs)
        // When status has no entry for this id yet, setState only tells the tunnel; the entry
        // itself is added once the engine is on.
        setState(tunnel, Tunnel.State.Starting)
        try {
            val config = when (mode) {
                is BackendMode.Vpn -> mode.config
            }
            // The service must run first, because the engine is turned on with a Builder that only
            // the running service creates.
            val service = startVpnService()
            runScripts(tunnel, config.interfaceSection.preUp)
            byTunnelId[tunnel.id] = engine.turnOn(service.newBuilder(tunnel, config), config)
            runScripts(tunnel, config.interfaceSection.postUp)
            // The entry appears only after turnOn succeeds, starting as Starting with the tunnel
            // name as its interface name; the handshake monitor later moves it to an Up state.
            _status.update {
                it.copy(activeTunnels = it.activeTunnels + (tunnel.id to ActiveTunnel(Tunnel.State.Starting, tunnel.name)))
            }
            service.showPersistentNotification(_status.value)
            // Adding jobs to the context makes the launched coroutines children of jobs, so
            // cancelling jobs in cleanup stops them.
            launchJobs(tunnel, mode, config, CoroutineScope(scope.coroutineContext + jobs))
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.e(e) { "Start of tunnel ${tunnel.id} failed" }
            TunnelTeardown(this, tunnel, mode)(scope)
            Result.failure(e)
        }
    }

    /** Stopping, then the teardown steps; the tunnel is then gone from [status]. */
    override suspend fun stop(id: Int) = mutex.withLock {
        val registration = registrations[id] ?: return@withLock
        setState(registration.tunnel, Tunnel.State.Stopping)
        TunnelTeardown(this, registration.tunnel, registration.mode)(scope)
    }

    /** Turns the engine off for [id] if it is on, and stops the VPN service once no tunnel uses it. */
    internal suspend fun tearDownIfRegistered(id: Int, mode: BackendMode) {
        val handle = byTunnelId[id]
        val registration = registrations[id]
        // Scripts and engine calls run only when the id has both a handle and a registration;
        // after a start that failed before turnOn, only the service check below applies.
        if (handle != null && registration != null) {
            val config = (registration.mode as BackendMode.Vpn).config
            runScripts(registration.tunnel, config.interfaceSection.preDown)
            engine.turnOff(handle)
            byTunnelId.remove(id)
            runScripts(registration.tunnel, config.interfaceSection.postDown)
        }
        // This depends on the passed mode, not on a registration, so it also runs for an
        // unregistered id; the service stops only once no tunnel holds an engine handle.
        if (mode is BackendMode.Vpn && byTunnelId.isEmpty()) {
            vpnService?.stop()
            vpnService = null
        }
    }

    /** Cancels the tunnel's jobs and removes it from [status]; the tunnel is then Down. */
    internal fun cleanup(id: Int) {
        // A second call for the same id returns here, so each registration reports Down once.
        val registration = registrations.remove(id) ?: return
        registration.jobs.cancel()
        _status.update { it.copy(activeTunnels = it.activeTunnels - id) }
        registration.tunnel.updateState(Tunnel.State.Down)
    }

    /** Replaces the active entry of [id] with [transform] of it; nothing happens while [id] has none. */
    internal fun updateActiveTunnel(id: Int, transform: (ActiveTunnel) -> ActiveTunnel) {
        // MutableStateFlow.update may run this lambda more than once under contention, so
        // transform must have no side effects.
        _status.update { s ->
            val active = s.activeTunnels[id] ?: return@update s
            s.copy(activeTunnels = s.activeTunnels + (id to transform(active)))
        }
    }

    private fun setState(tunnel: Tunnel, state: Tunnel.State) {
        // The monitor reports a state every second, and this check keeps a repeated state from
        // reaching the tunnel again; with no status entry the check never matches, so the tunnel
        // is still told.
        if (_status.value.activeTunnels[tunnel.id]?.transportState == state) return
        updateActiveTunnel(tunnel.id) { it.copy(transportState = state) }
        tunnel.updateState(state)
    }

    /** Asks the system to start the service and waits for it; fails without VPN consent. */
    private suspend fun startVpnService(): TunnelVpnService {
        val context = (provider as AndroidApplicationProvider).context
        // VpnService.prepare returns null only once the user has consented; otherwise check throws
        // and start fails.
        check(VpnService.prepare(context) == null) { "VPN permission not granted" }
        context.startForegroundService(Intent(context, TunnelVpnService::class.java))
        // With a service already running, instance is already complete and the await returns at
        // once; otherwise it waits up to SERVICE_START_TIMEOUT_MS for onCreate.
        return checkNotNull(withTimeoutOrNull(SERVICE_START_TIMEOUT_MS) { TunnelVpnService.instance.await() }) {
            "VPN service did not start"
        }.also { vpnService = it }
    }

    private suspend fun runScripts(tunnel: Tunnel, commands: List<String>) {
        if (tunnel.scriptsEnabled) for (cmd in commands) RunScriptJob(this, cmd)(scope)
    }

    /** The handshake monitor and, with [Tunnel.Feature.Recovery], the tunnel's recovery. */
    private fun launchJobs(tunnel: Tunnel, mode: BackendMode, config: Config, jobScope: CoroutineScope) {
        jobScope.launch {
            ActiveConfigMonitor(TunnelActiveConfigHost(this@TunnelBackend, tunnel, mode)) { setState(tunnel, it) }.run()
        }
        // Only the first Recovery feature is used; without one, only the handshake monitor runs.
        val feature = tunnel.features.filterIsInstance<Tunnel.Feature.Recovery>().firstOrNull() ?: return
        jobScope.launch {
            // The suspending stateIn waits until all four flows have produced a value, so
            // TunnelRecovery always starts with a snapshot; a null network is replaced by
            // NO_NETWORK.
            val snapshots = combine(
                ActiveTunnelFlow(status, tunnel),
                networkMonitor.networkState.map { it ?: NO_NETWORK },
                powerManager.deviceAwake,
                RecoverySnapshotFactory(),
            ).stateIn(this)
            TunnelRecovery(tunnel.id, tunnel.ipStrategy, feature, config.peers, snapshots, RecoveryHost(tunnel.id)).start(this)
        }
    }

    private inner class RecoveryHost(private val id: Int) : TunnelRecovery.Host {
        override fun updateBootstrap(state: BootstrapState, resolution: BootstrapResolution?) =
            updateActiveTunnel(id) {
                it.copy(bootstrapState = state, lastBootstrapResolution = resolution ?: it.lastBootstrapResolution)
            }

        override suspend fun updatePeers(peers: List<PeerSection>) {
            // Once the engine is off for this tunnel there is no handle, and the peer update is
            // dropped.
            engine.updatePeers(byTunnelId[id] ?: return, peers)
        }
    }

    /** Runs the tunnels' scripts with `sh -c`. */
    internal class ShellExecutor {
        suspend fun run(cmd: String) = withContext(Dispatchers.IO) {
            val process = ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start()
            // Output is read to the end before waitFor, so a script that writes a lot does not
            // block on a full pipe; stderr is merged in, so both streams appear in the log.
            val output = process.inputStream.bufferedReader().readText()
            log.i { "Script `$cmd` exited ${process.waitFor()}: $output" }
        }
    }

    private companion object {
        val log = Logger.withTag("TunnelBackend")
        const val SERVICE_START_TIMEOUT_MS = 5_000L

        /** Stands for "no default network" in the recovery snapshots. */
        val NO_NETWORK = NetworkSnapshot(key = "", hasIpv6 = false, isUsable = false, network = null)
    }
}
