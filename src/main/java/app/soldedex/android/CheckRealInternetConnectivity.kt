package app.soldedex.android

/** Checks that the tunnel actually reaches the internet. */
fun checkRealInternetConnectivity(): Boolean = TunnelController.checkTunnelConnectivity()
