package unnamed

import kotlinx.serialization.Serializable

/**
 * Login body: the access code and this device's identity and public key.
 */
@Serializable
internal data class VerifyCodeRequest(
    val code: String,
    val deviceId: String,
    val applicationId: String,
    val publicKey: String,
)
