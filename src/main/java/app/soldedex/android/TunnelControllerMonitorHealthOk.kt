/*
 * Reports monitor health as the tunnel connectivity probe's result, suspending until the probe
 * returns.
 */
package app.soldedex.android

suspend fun monitorHealthOk(): Boolean = TunnelController.checkTunnelConnectivity()
