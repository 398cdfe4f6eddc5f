/*
 * Claims a device slot with the stored token, then loads servers. Any failure sets dialogError and
 * leaves the dialog open.
 */
package app.soldedex.android

import androidx.compose.runtime.MutableState
import unnamed.DevicesClient
import unnamed.strings

internal suspend fun MainActivity.claimSlot(
    deviceLimitDialog: MutableState<Boolean>,
    claimingSlot: MutableState<Boolean>,
) {
    val token = AuthStorage.authToken()
        ?: run {
            // With no token there is nothing to claim, so the claiming flag is reset before the
            // early return.
            claimingSlot.value = false; return
        }
    DevicesClient.claimSlot(token)
        .onSuccess {
            // Servers load only after a slot is claimed; the dialog closes once they have loaded.
            TunnelController.loadServers(token)
                .onSuccess { deviceLimitDialog.value = false }
                .onFailure { dialogError = strings().cannotConnectServerNotResponding }
        }
        .onFailure { e ->
            DevLog.event("claimSlot failed: ${e::class.java.simpleName}: ${e.message}")
            dialogError = strings().cannotConnectServerNotResponding
        }
    // Cleared on both the success and the failure paths.
    claimingSlot.value = false
}
