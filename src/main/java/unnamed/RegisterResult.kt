/*
 * Public holder with the same five fields as the internal registration reply.
 */
package unnamed

data class RegisterResult (
    val token: String,
    val countryCode: String?,
    val refreshToken: String,
    val refreshTokenExpiration: Long,
    val code: String
)
