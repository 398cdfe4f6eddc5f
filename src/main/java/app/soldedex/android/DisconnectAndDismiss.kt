/*
 * Disconnects a live tunnel, clears tunnel and auth state, marks the user logged out, then calls
 * onDismiss.
 */
package app.soldedex.android

internal suspend inline fun MainActivity.disconnectAndDismiss(crossinline onDismiss: () -> Unit) {
    if (tunnelActive) {
        TunnelController.disconnect(app())
    }
    tunnelActive = false
    TunnelController.clear()
    AuthStorage.clear()
    isLoggedIn = false
    onDismiss()
}
