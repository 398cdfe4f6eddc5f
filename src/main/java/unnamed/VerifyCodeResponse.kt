/*
 * A kotlinx-serialization model of a code-verification reply that carries the access and refresh
 * tokens.
 */
package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing countryCode decodes as null, and both refresh fields are read from snake_case JSON
 * keys.
 */
@Serializable
data class VerifyCodeResponse(
    val token: String,
    val countryCode: String? = null,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("refresh_token_expiration") val refreshTokenExpiration: Long,
)
