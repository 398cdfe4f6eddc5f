/*
 * A top-level composable that picks one screen and then adds the app-wide dialogs after it. The
 * caller owns all the state and passes it in, along with the callbacks.
 */
package unnamed

import androidx.compose.runtime.Composable

@Composable
fun VponApp(
    showDebug: Boolean,
    isLoggedIn: Boolean,
    dialogError: String?,
    onDialogErrorDismiss: () -> Unit,
    serverMessage: String?,
    onServerMessageDismiss: () -> Unit,
    deviceLimitDialogVisible: Boolean,
    claimingDeviceSlot: Boolean,
    onClaimDeviceSlot: () -> Unit,
    onDeviceLimitDismiss: () -> Unit,
    debugContent: @Composable () -> Unit,
    loginContent: @Composable () -> Unit,
    vpnContent: @Composable () -> Unit,
) {
    // Debug is checked first, so showDebug shows debugContent even when the user is logged in.
    when {
        showDebug -> debugContent()
        isLoggedIn -> vpnContent()
        else -> loginContent()
    }

    ErrorDialog(dialogError, onDialogErrorDismiss)
    // This is the same dialog as above, but it is titled with the localized message title.
    ErrorDialog(serverMessage, onServerMessageDismiss, title = strings().messageTitle)
    // busy comes from claimingDeviceSlot, so the dialog can show that a slot claim is in progress.
    DeviceLimitDialog(
        visible = deviceLimitDialogVisible,
        busy = claimingDeviceSlot,
        onConfirm = onClaimDeviceSlot,
        onDismiss = onDeviceLimitDismiss,
    )
}
