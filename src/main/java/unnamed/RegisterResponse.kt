/*
 * Models the JSON body of a registration reply, decoded with kotlinx.serialization; snake_case
 * refresh keys are mapped by SerialName.
 */
package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only countryCode has a default, so decoding fails when any other key is missing.
 */
@Serializable
internal data class RegisterResponse (
    val token: String,
    val countryCode: String? = null,
    @SerialName("refresh_token")
    val refreshToken: String,
    @SerialName("refresh_token_expiration")
    val refreshTokenExpiration: Long,
    val code: String
)
