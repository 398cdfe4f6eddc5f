/*
 * Deserializable token pair plus a Long expiration; the refresh fields map to snake_case keys.
 */
package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshResponse(
    val token: String,
    @SerialName("refresh_token")
    val refreshToken: String,
    @SerialName("refresh_token_expiration")
    val refreshTokenExpiration: Long
)
