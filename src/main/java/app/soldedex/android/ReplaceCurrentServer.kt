package app.soldedex.android

import unnamed.AuthClient
import unnamed.ServerInfo

/** Requests a replacement for [currentServer]; the reason is "no_traffic" when [dataPlane] is set, else "handshake_timeout". */
suspend fun replaceCurrentServer(
    authToken: String,
    currentServer: ServerInfo,
    dataPlane: Boolean,
): Result<Unit> =
    AuthClient.replaceServer(
        authToken,
        currentServer.zone,
        if (dataPlane) "no_traffic" else "handshake_timeout",
    )
