/*
 * Serializable body of three strings whose keys are the camelCase property names.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class RegisterRequest(
    val deviceId: String,
    val applicationId: String,
    val publicKey: String
)
