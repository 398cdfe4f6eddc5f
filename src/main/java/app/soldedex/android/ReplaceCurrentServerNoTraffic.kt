package app.soldedex.android

import unnamed.AuthClient
import unnamed.ServerInfo

/** Requests a replacement for [currentServer] with the reason "no_traffic". */
internal suspend fun replaceCurrentServerNoTraffic(authToken: String, currentServer: ServerInfo): Result<Unit> =
    AuthClient.replaceServer(authToken, currentServer.zone, "no_traffic")
