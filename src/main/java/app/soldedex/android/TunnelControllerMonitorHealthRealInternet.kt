/*
 * Reports monitor health as the tunnel connectivity probe's result, passed back unchanged.
 */
package app.soldedex.android

suspend fun monitorHealthRealInternet(): Boolean {
        return TunnelController.checkTunnelConnectivity()
    }
