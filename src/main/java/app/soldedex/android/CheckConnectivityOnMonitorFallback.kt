/*
 * Returns TunnelController's tunnel connectivity check result directly, with no added logic.
 */
package app.soldedex.android

internal fun checkConnectivityOnMonitorFallback(): Boolean =
    TunnelController.checkTunnelConnectivity()
