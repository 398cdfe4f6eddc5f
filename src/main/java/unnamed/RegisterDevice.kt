package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends a register request to the server (Register). On success stores the result in
 * [pendingRegisterResult] and pushes this device's name in the background; on failure reports the
 * error. Finally clears the busy flag.
 */
suspend fun CoroutineScope.registerDevice(
    deviceId: String, applicationId: String, clientPublicKeyBase64: String,
    onLog: (String) -> Unit,
    pendingRegisterResult: MutableState<RegisterResult?>,
    deviceName: String,
    onErrorMessage: (String) -> Unit,
    strings: AppStrings,
    isLoading: MutableState<Boolean>
) {
    val registerResult = AuthClient.register(
        deviceId,
        applicationId,
        clientPublicKeyBase64
    )
    if (registerResult.isSuccess) {
        val response = registerResult.getOrThrow()
        onLog("Register succeeded, countryCode=${response.countryCode}")
        pendingRegisterResult.value = response
        // Launched in the caller's scope and not awaited, so the busy flag below is cleared
        // without waiting for the device-name push.
        launch { pushOwnDeviceName(deviceId, deviceName, response.token) }
    }
    // Only a failed Result carries an exception, so this branch never runs after success.
    registerResult.exceptionOrNull()?.let { error ->
        onLog("Register failed: ${error.message}")
        onErrorMessage(strings.failedToStart(error.message))
    }
    isLoading.value = false
}
