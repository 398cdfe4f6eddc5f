package app.soldedex.android

/**
 * Monitors the tunnel while it is active and syncs the UI when it goes down
 * or is no longer meant to be connected.
 *
 * Side effects: TunnelController.monitorHealth, AuthStorage.wasConnected.
 */
internal suspend fun tunnelHealthMonitor(activity: MainActivity) {
    if (!activity.tunnelActive) return
    val ok = TunnelController.monitorHealth(
        activity.app(),
        AuthStorage.authToken(),
        onReconnecting = { activity.busy = it },
    ) { activity.tunnelActive }

    // Reset only while the UI still shows the tunnel as up and the monitor failed or the
    // controller no longer wants a connection.
    if (activity.tunnelActive && (!ok || !TunnelController.shouldBeConnected)) {
        DevLog.event("monitorHealth: tunnel down (lost or disconnected elsewhere), syncing UI")
        activity.tunnelActive = false
        activity.busy = false
        AuthStorage.setWasConnected(false)
    }
}
