/*
 * Internal retry fallback that returns TunnelController's connectivity check result unchanged.
 */
package app.soldedex.android

internal fun checkConnectivityOnRetryFallback(): Boolean = TunnelController.checkTunnelConnectivity()
