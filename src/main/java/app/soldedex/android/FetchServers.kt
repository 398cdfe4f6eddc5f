/*
 * Passes the auth token straight to TunnelController.loadServers and returns its Result unchanged.
 */
package app.soldedex.android

import unnamed.ServerInfo

suspend fun fetchServers(authToken: String): Result<List<ServerInfo>> =
    TunnelController.loadServers(authToken)
