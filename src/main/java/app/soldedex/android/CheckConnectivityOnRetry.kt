package app.soldedex.android

/** Checks connectivity through the tunnel while retrying a connection. */
fun checkConnectivityOnRetry(): Boolean = TunnelController.checkTunnelConnectivity()
