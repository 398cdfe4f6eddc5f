package app.soldedex.android

import androidx.compose.runtime.MutableState
import unnamed.DeviceLimitException
import unnamed.UnauthorizedException
import unnamed.strings

/**
 * Fetches the server list on app open if we have a session.
 *
 * Side effects: TunnelController.loadServers, AuthStorage logout when still unauthorized.
 * UI feedback: device limit dialog if exceeded, error dialog otherwise.
 */
internal suspend fun initialServerFetch(
    activity: MainActivity,
    deviceLimitDialog: MutableState<Boolean>,
) {
    if (!activity.isLoggedIn) return
    val token = AuthStorage.authToken() ?: return
    // The result's first element holds the outcome of loadServers after any auth retry.
    AuthStorage.withAuthRetry(token) { TunnelController.loadServers(it) }
        .first
        .fold(
            onSuccess = { },
            onFailure = { e ->
                if (e is DeviceLimitException) {
                    // A device limit keeps the session and shows only this dialog, not the generic
                    // error.
                    deviceLimitDialog.value = true
                } else {
                    DevLog.event("Initial server list fetch failed: ${e.message}")
                    // Reaching here as unauthorized means the retry did not recover, so the whole
                    // session is dropped.
                    if (e is UnauthorizedException) {
                        DevLog.event("Initial server list fetch: still unauthorized after refresh attempt, logging out")
                        TunnelController.clear()
                        AuthStorage.clear()
                        activity.isLoggedIn = false
                    } else {
                        activity.dialogError = strings().cannotConnectServerNotResponding
                    }
                }
            },
        )
}
