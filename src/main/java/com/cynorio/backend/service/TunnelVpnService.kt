package com.cynorio.backend.service

import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import com.cynorio.backend.AndroidApplicationProvider
import com.cynorio.backend.Tunnel
import com.cynorio.backend.state.BackendStatus
import com.cynorio.parser.Config
import java.net.InetAddress
import kotlinx.coroutines.CompletableDeferred

/**
 * The VPN service that [com.cynorio.backend.TunnelBackend] starts for a VPN tunnel. It runs in the
 * foreground, builds the interface from a [Config] and tells [RuntimeManager.alwaysOnCallback]
 * when the system starts it for always-on VPN, restarts it sticky, or revokes it.
 */
class TunnelVpnService : VpnService() {
    /**
     * A getter, so application is read only after the service is attached. It must implement
     * AndroidApplicationProvider or every use throws.
     */
    private val provider get() = application as AndroidApplicationProvider

    override fun onCreate() {
        super.onCreate()
        // Completes the deferred that startVpnService waits on. Completing an already completed
        // deferred has no effect.
        instance.complete(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Goes to the foreground on every start, because a service started with
        // startForegroundService must call startForeground promptly or the system stops it.
        showForeground(provider.getVpnInitNotification())
        // A null intent is a sticky restart; the system starts an always-on VPN with the service
        // interface action, the backend with an explicit intent and no action.
        when {
            intent == null -> RuntimeManager.alwaysOnCallback?.onStickyRestart()
            intent.action == SERVICE_INTERFACE -> RuntimeManager.alwaysOnCallback?.alwaysOnTriggered()
        }
        // The system restarts a killed service with a null intent, which is handled above as a
        // sticky restart.
        return START_STICKY
    }

    override fun onRevoke() {
        // Renewed before the callback, so a start triggered from it waits for a new service
        // instance.
        instance = CompletableDeferred()
        RuntimeManager.alwaysOnCallback?.onVpnRevoked()
        super.onRevoke()
    }

    /** Replaces the init notification once the tunnel is up. */
    internal suspend fun showPersistentNotification(status: BackendStatus) {
        showForeground(provider.buildVpnPersistentNotification(status))
    }

    /** The next start waits for a new service. */
    internal fun stop() {
        // Renewed first, so a start right after stop does not get this stopping instance.
        instance = CompletableDeferred()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun showForeground(notification: Notification) {
        // The same id every time, so each call replaces the notification shown.
        startForeground(
            provider.vpnNotificationId,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
        )
    }

    /**
     * A Builder filled from [config]: addresses, DNS servers, MTU, a route per AllowedIPs entry of
     * every peer and the excluded applications. Addresses go through the InetAddress overloads.
     */
    internal fun newBuilder(tunnel: Tunnel, config: Config): Builder {
        val iface = config.interfaceSection
        val builder = Builder()
            .setSession(tunnel.name)
            .setConfigureIntent(provider.createVpnConfigurePendingIntent(this))
            .setMetered(tunnel.isMetered)
            .setMtu(iface.mtu)
        for ((address, prefix) in cidrs(iface.address)) builder.addAddress(address, prefix)
        for (dns in entries(iface.dns)) builder.addDnsServer(InetAddress.getByName(dns))
        for (peer in config.peers) {
            for ((address, prefix) in cidrs(peer.allowedIps)) builder.addRoute(address, prefix)
        }
        // Null means no application is excluded.
        iface.excludedApplications?.forEach { builder.addDisallowedApplication(it) }
        return builder
    }

    private fun entries(text: String) = text.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /** Numeric text only, so getByName does no lookup. */
    private fun cidrs(text: String) = entries(text).map { cidr ->
        val address = InetAddress.getByName(cidr.substringBefore('/'))
        address to (cidr.substringAfter('/', "").toIntOrNull() ?: (address.address.size * 8))
    }

    companion object {
        /** Completed by the running service; renewed when it is stopped or revoked. */
        @Volatile
        internal var instance = CompletableDeferred<TunnelVpnService>()
    }
}
