/*
 * Login outcome: tokens, a refresh expiry value and an optional country code.
 */
package unnamed

data class LoginResult(
    val token: String,
    val countryCode: String?,
    val refreshToken: String,
    val refreshTokenExpiration: Long,
)
