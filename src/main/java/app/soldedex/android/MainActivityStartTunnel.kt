/*
 * Connects the tunnel with retries, recording each reported attempt in connectAttempt.
 */
package app.soldedex.android

internal suspend fun MainActivity.startTunnelResult(): Result<Unit> = TunnelController.connectWithRetry(app(), AuthStorage.authToken()) { connectAttempt = it }
