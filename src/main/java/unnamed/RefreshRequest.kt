/*
 * Serializes a single refresh token under the snake_case key refresh_token.
 */
package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshRequest(
    @SerialName("refresh_token")
    val refreshToken: String
)
