package app.soldedex.android

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.appcompat.app.AppCompatDelegate
import com.cynorio.backend.AndroidApplicationProvider
import com.cynorio.backend.Backend
import com.cynorio.backend.TunnelBackend
import com.cynorio.backend.service.AlwaysOnCallback
import com.cynorio.backend.service.RuntimeManager
import com.cynorio.backend.state.BackendStatus
import com.cynorio.backend.system.AndroidNetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import unnamed.initAppLocale
import unnamed.onTokenExpired

class VpnApplication : Application(), AndroidApplicationProvider {

    lateinit var backend: Backend
        private set
    private lateinit var notificationManager: NotificationManager

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The account calls MainActivity makes with the stored token. */
    val api = AccountApi()

    /** The account's plan, reloaded when the tunnel comes up. */
    val tier = Tier()

    companion object {
        private const val CHANNEL_ID = "soldedex_vpn"
        // Tracks whether a default network is available.
        // Updated by watchDefaultNetwork(). Starts as true (assume connected until proven otherwise).
        val hasNetwork = MutableStateFlow(true)
    }

    override val context: Context get() = this

    override val vpnNotificationId: Int = 1

    override val proxyNotificationId: Int = 2

    // Set to true when AlwaysOnCallback.onVpnRevoked fires; blocks
    // reconnectIfNeeded() until clearVpnRevokedFlag() is called.
    // @Volatile because the callbacks and the clearing call may run on
    // different threads.
    @Volatile private var vpnRevokedThisProcess = false

    override fun onCreate() {
        super.onCreate()

        System.setProperty("vpnpro.env", "PRODUCTION")
        System.setProperty("vpnpro.version", "1.0.100")

        // Initialise persistent authentication storage before the tunnel
        // backend is created.
        AuthStorage.init(this)

        // Initialise the diagnostic log.
        DevLog.init(this)

        // Restore the chosen language; a later choice on either screen is stored the same way.
        initAppLocale(AuthStorage.locale()) { AuthStorage.setLocale(it) }
        // A call that got 401 is replayed once with a refreshed token.
        onTokenExpired = { AuthStorage.refreshTokenAndStore().getOrNull() }

        // Apply persisted visual theme before any activity inflates.
        val savedTheme = AuthStorage.themeMode()
        // Unspecified leaves the system default in place instead of forcing a mode.
        if (savedTheme != AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) {
            AppCompatDelegate.setDefaultNightMode(savedTheme)
        }

        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        createNotificationChannel()

        val networkMonitor = AndroidNetworkMonitor(this)
        // Must come after the channel exists, since the backend may post the foreground
        // notification with CHANNEL_ID.
        backend = TunnelBackend(appScope, this, networkMonitor)

        // Registered after backend is assigned because the callbacks may call reconnectIfNeeded,
        // which needs the backend.
        watchDefaultNetwork()
        registerAlwaysOnCallback()
    }

    /**
     * Unblocks reconnection after a VPN revocation.
     */
    fun clearVpnRevokedFlag() {
        vpnRevokedThisProcess = false
    }

    /** Updates [hasNetwork] from the tunnel probe, off the main thread. */
    fun checkConnectivity() {
        appScope.launch(Dispatchers.IO) { hasNetwork.value = TunnelController.checkTunnelConnectivity() }
    }

    /**
     * Registers the AlwaysOnCallback with the cynorio RuntimeManager.
     *
     * alwaysOnTriggered() and onStickyRestart() route through [reconnectIfNeeded];
     * onVpnRevoked() clears the tunnel state and blocks further reconnects.
     */
    private fun registerAlwaysOnCallback() {
        RuntimeManager.alwaysOnCallback = object : AlwaysOnCallback {
            override fun alwaysOnTriggered() {
                DevLog.event("AlwaysOnCallback: alwaysOnTriggered")
                reconnectIfNeeded()
            }
            override fun onStickyRestart() {
                DevLog.event("AlwaysOnCallback: onStickyRestart")
                reconnectIfNeeded()
            }
            override fun onVpnRevoked() {
                DevLog.event("AlwaysOnCallback: onVpnRevoked")
                // Set before clearing state so a callback arriving on another thread during the
                // clear still sees the block.
                vpnRevokedThisProcess = true
                TunnelController.clear()
                // Mark wasConnected=false so no later reconnect attempt is made
                // for a tunnel the user no longer holds.
                AuthStorage.setWasConnected(false)
            }
        }
    }

    /**
     * Attempts to reconnect the tunnel if the user is logged in, was connected,
     * and the tunnel is not already managed by TunnelController.
     */
    internal fun reconnectIfNeeded() {
        // Checked first so a revoked VPN is never restarted, even while the user is still logged
        // in and wasConnected is true.
        if (vpnRevokedThisProcess) {
            DevLog.event("AlwaysOnCallback: skipping reconnect, VPN was revoked this process")
            return
        }
        if (!AuthStorage.isLoggedIn()) return
        if (!AuthStorage.wasConnected()) return
        // shouldBeConnected means TunnelController already owns this tunnel; starting a second
        // connect here would race with it.
        if (TunnelController.shouldBeConnected) {
            DevLog.event("AlwaysOnCallback: tunnel already managed (shouldBeConnected=true), skipping")
            return
        }

        // Runs off the caller's thread; SupervisorJob keeps a failed reconnect from cancelling
        // other app work.
        appScope.launch {
            DevLog.event("AlwaysOnCallback: reconnecting")
            // connectIfNotBusy returns null when another connect is running, false on failure and
            // true on success; only the first two are logged.
            when (TunnelController.connectIfNotBusy(this@VpnApplication, AuthStorage.authToken())) {
                null  -> DevLog.event("AlwaysOnCallback: another connect already in progress, skipping")
                false -> DevLog.event("AlwaysOnCallback: reconnect failed")
                true  -> Unit
            }
        }
    }

    /**
     * Listens for changes in the system's default network, publishes its
     * availability in [hasNetwork] and reconnects the tunnel when a network
     * becomes available again after one has been lost.
     */
    private fun watchDefaultNetwork() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Seed hasNetwork from the current state.
        hasNetwork.value = cm.activeNetwork != null
        // Captured by the callback, so it persists across calls; it stays false until the first
        // loss, so the initial onAvailable right after registration does not trigger a reconnect.
        var everLostNetwork = false
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                DevLog.event("network: default network available ($network)")
                hasNetwork.value = true
                // Reconnects only on recovery from a real loss, never on first availability at
                // startup.
                if (everLostNetwork) {
                    reconnectIfNeeded()
                }
            }
            override fun onLost(network: Network) {
                DevLog.event("network: default network LOST ($network)")
                hasNetwork.value = false
                everLostNetwork = true
            }
            // Only logs; hasNetwork is driven solely by onAvailable and onLost, so an unvalidated
            // network still counts as available.
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // Checked in order, so a network with several transports is reported as the first
                // match, e.g. wifi before vpn.
                val transport = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                    else -> "other"
                }
                DevLog.event("network: capabilities changed transport=$transport validated=$validated")
            }
        })
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "SOLDEDEX VPN",
            NotificationManager.IMPORTANCE_LOW,
        )
        notificationManager.createNotificationChannel(channel)
    }

    // ── VPN notification ──────────────────────────────────────────────────────

    override fun getVpnInitNotification(): Notification =
        baseNotificationBuilder("Starting…").build()

    override fun getProxyInitNotification(): Notification =
        baseNotificationBuilder("Starting tunnel…").build()

    /**
     * FLAG_IMMUTABLE is required on newer Android; FLAG_UPDATE_CURRENT keeps a single reused
     * intent under request code 0.
     */
    override fun createVpnConfigurePendingIntent(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    override suspend fun buildVpnPersistentNotification(status: BackendStatus): Notification =
        baseNotificationBuilder("SOLDEDEX is connected").build()

    override suspend fun buildProxyPersistentNotification(status: BackendStatus): Notification =
        baseNotificationBuilder("Tunnel active").build()

    /**
     * No-op: the notifications carry fixed text and ignore status.
     */
    override fun refreshStatusUi() {}

    private fun baseNotificationBuilder(text: String): Notification.Builder =
        Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("SOLDEDEX")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_tile_shield)
            .setOngoing(true)
            .setContentIntent(createVpnConfigurePendingIntent(this@VpnApplication))
}
