package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 通过用户输入的验证码向服务端验证（VerifyCode）。成功后把会话凭据交给
 * [onSaveSession] 并在后台推送本机设备名；失败时提示错误并清空输入框。最后清除忙状态。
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
        extra: String?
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
