package app.soldedex.android

/** Checks connectivity through the tunnel during health monitoring. */
fun checkConnectivityOnMonitor(): Boolean = TunnelController.checkTunnelConnectivity()
