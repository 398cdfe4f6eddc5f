package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Verifies the code the user entered with the server (VerifyCode). On success hands the session to
 * [onSaveSession] and pushes this device's name in the background; on failure shows the error and
 * clears the input field. Finally clears the busy flag.
 */
suspend fun CoroutineScope.loginWithCode(
    deviceId: String, applicationId: String, clientPublicKeyBase64: String,
    codeInput: MutableState<TextFieldValue>,
    onLog: (String) -> Unit,
    onSaveSession: (
        token: String,
        refreshToken: String,
        refreshTokenExpiration: Long,
        countryCode: String?,
        code: String?
    ) -> Unit,
    deviceName: String,
    onErrorMessage: (String) -> Unit,
    strings: AppStrings,
    isLoading: MutableState<Boolean>
) {
    // Read once before the suspending call, so edits made while the request is pending do not
    // change the submitted code.
    val submittedCode = codeInput.value.text
    val verifyResult = AuthClient.verifyCode(
        submittedCode,
        deviceId,
        applicationId,
        clientPublicKeyBase64
    )
    if (verifyResult.isSuccess) {
        val response = verifyResult.getOrThrow()
        onLog("Login succeeded, countryCode=${response.countryCode}")
        // Not awaited; the session is saved and the busy flag cleared while the push may still be
        // running.
        launch { pushOwnDeviceName(deviceId, deviceName, response.token) }
        onSaveSession(
            response.token,
            response.refreshToken,
            response.refreshTokenExpiration,
            response.countryCode,
            null
        )
    }
    verifyResult.exceptionOrNull()?.let { error ->
        onLog("Login failed: ${error.message}")
        onErrorMessage(strings.failedToLogin(error.message))
        // Only on failure: the rejected code is cleared so the user types it again.
        codeInput.value = TextFieldValue("")
    }
    isLoading.value = false
}
