package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 向服务端发起注册请求（Register）。成功则写入 [pendingRegisterResult]
 * 并在后台推送本机设备名；失败则回调错误。最后清除忙状态。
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
