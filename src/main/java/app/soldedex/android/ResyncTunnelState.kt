/*
 * Resets the UI's tunnelActive flag to TunnelController.shouldBeConnected when they differ, and
 * logs the change.
 */
package app.soldedex.android

internal suspend inline fun MainActivity.resyncTunnelState() {
    if (tunnelActive != TunnelController.shouldBeConnected) {
        DevLog.event("Resync on resume: shouldBeConnected=${TunnelController.shouldBeConnected}, syncing UI")
        tunnelActive = TunnelController.shouldBeConnected
    }
}
