package com.cynorio.backend

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import com.cynorio.backend.state.BackendStatus

/**
 * What the backend needs from the application that hosts it.
 */
interface ApplicationProvider {
    /** Called after each change of the backend's status. */
    fun refreshStatusUi()
}

/**
 * The Android application: its context and the notifications of the foreground services.
 */
interface AndroidApplicationProvider : ApplicationProvider {
    /**
     * TunnelBackend and TunnelVpnService cast to this type, so a provider that only implements
     * ApplicationProvider fails when a VPN starts.
     */
    val context: Context
    /**
     * The VPN service uses this id for both the init and the persistent notification, so the
     * second replaces the first.
     */
    val vpnNotificationId: Int
    val proxyNotificationId: Int

    /** Shown while the VPN service starts. */
    fun getVpnInitNotification(): Notification

    fun getProxyInitNotification(): Notification

    /** Opened from the system VPN settings and the notification. */
    fun createVpnConfigurePendingIntent(context: Context): PendingIntent

    /** Shown once the VPN tunnel is up. */
    suspend fun buildVpnPersistentNotification(status: BackendStatus): Notification

    suspend fun buildProxyPersistentNotification(status: BackendStatus): Notification
}
