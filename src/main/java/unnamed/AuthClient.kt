/*
 * Wraps the server's authentication and account endpoints so that callers get a Result instead of
 * thrown exceptions. Each method runs in three stages: send the request, map any transport failure
 * to a localized message, then map the HTTP status and body to a success value or a failure. The
 * register and login calls turn an error status into the server's own error text. The token, IP
 * and replace-server calls report 401 as UnauthorizedException so callers can tell an expired
 * session apart from other failures.
 */
package unnamed

import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/**
 * HTTP client for the /api/register, /api/login and related endpoints.
 */
object AuthClient {
    /**
     * Sends the one-time code with the device's identity to /api/login and returns the session
     * tokens. Every failure carries a message meant for the user.
     */
    suspend fun verifyCode(
        code: String,
        deviceId: String,
        applicationId: String,
        publicKey: String,
    ): Result<LoginResult> {
        val response: HttpResponse
        // The catches run from most specific to least, so a timeout gets its own message before
        // the broader IOException branch is tried.
        try {
            response = httpClient.post("$baseUrl/api/login") {
                contentType(ContentType.Application.Json)
                setBody(VerifyCodeRequest(code, deviceId, applicationId, publicKey))
            }
        } catch (_: HttpRequestTimeoutException) {
            return Result.failure(Exception(strings().serverNotResponding))
        } catch (_: IOException) {
            return Result.failure(Exception(strings().cannotConnectToServer))
        } catch (e: Exception) {
            netLog.e { "Login: unexpected failure: ${e::class.simpleName}: ${e.message}" }
            return Result.failure(Exception(strings().unexpectedError))
        }

        if (!response.status.isSuccess()) {
            // The return inside this catch leaves verifyCode itself, not just the try expression.
            // A 4xx or 5xx status with a body that does not parse, such as a 502 HTML page,
            // becomes serverError(502) instead of the server's text.
            val error = try {
                response.body<ErrorResponse>().error
            } catch (_: Exception) {
                netLog.e { "Login: unexpected HTTP ${response.status.value}, unparseable body" }
                return Result.failure(Exception(strings().serverError(response.status.value)))
            }
            // The server's error string becomes the exception message unchanged.
            return Result.failure(Exception(error))
        }

        // A 2xx status is not enough on its own: a body that does not decode as VerifyCodeResponse
        // still fails, with a generic message.
        val body = try {
            response.body<VerifyCodeResponse>()
        } catch (e: Exception) {
            netLog.e { "Login: unparseable 200 response: ${e.message}" }
            return Result.failure(Exception(strings().unparseableResponse))
        }
        return Result.success(LoginResult(body.token, body.countryCode, body.refreshToken, body.refreshTokenExpiration))
    }

    /**
     * Follows the same request and status mapping as verifyCode, but against /api/register. It
     * also returns the server-supplied code from the response.
     */
    suspend fun register(
        deviceId: String,
        applicationId: String,
        publicKey: String,
    ): Result<RegisterResult> {
        val response: HttpResponse
        try {
            response = httpClient.post("$baseUrl/api/register") {
                contentType(ContentType.Application.Json)
                setBody(RegisterRequest(deviceId, applicationId, publicKey))
            }
        } catch (_: HttpRequestTimeoutException) {
            return Result.failure(Exception(strings().serverNotResponding))
        } catch (_: IOException) {
            return Result.failure(Exception(strings().cannotConnectToServer))
        } catch (e: Exception) {
            netLog.e { "Register: unexpected failure: ${e::class.simpleName}: ${e.message}" }
            return Result.failure(Exception(strings().unexpectedError))
        }

        if (!response.status.isSuccess()) {
            val error = try {
                response.body<ErrorResponse>().error
            } catch (_: Exception) {
                netLog.e { "Register: unexpected HTTP ${response.status.value}, unparseable body" }
                return Result.failure(Exception(strings().serverError(response.status.value)))
            }
            return Result.failure(Exception(error))
        }

        val body = try {
            response.body<RegisterResponse>()
        } catch (e: Exception) {
            netLog.e { "Register: unparseable 200 response: ${e.message}" }
            return Result.failure(Exception(strings().unparseableResponse))
        }
        // Unlike LoginResult, RegisterResult also carries body.code.
        return Result.success(RegisterResult(body.token, body.countryCode, body.refreshToken, body.refreshTokenExpiration, body.code))
    }

    /**
     * POST /api/token/refresh with a JSON body containing only the refresh token.
     */
    suspend fun refreshToken(refreshToken: String): Result<RefreshResponse> {
        val response: HttpResponse
        try {
            response = httpClient.post("$baseUrl/api/token/refresh") {
                contentType(ContentType.Application.Json)
                setBody(RefreshRequest(refreshToken))
            }
        } catch (e: HttpRequestTimeoutException) {
            return Result.failure(Exception(strings().serverNotResponding))
        } catch (e: IOException) {
            return Result.failure(Exception(strings().cannotConnectToServer))
        } catch (e: Exception) {
            netLog.e { "refreshToken: unexpected failure: ${e::class.simpleName}: ${e.message}" }
            // An unexpected exception is returned unchanged here, whereas the login and register
            // paths replace it with a localized message.
            return Result.failure(e)
        }

        // 401 is checked before the general success test, so an invalid refresh token reaches the
        // caller as UnauthorizedException rather than as serverError(401).
        if (response.status == HttpStatusCode.Unauthorized) {
            return Result.failure(UnauthorizedException())
        }

        if (!response.status.isSuccess()) {
            netLog.e { "refreshToken: unexpected HTTP ${response.status.value}" }
            return Result.failure(Exception(strings().serverError(response.status.value)))
        }

        // Decoding problems return the original exception rather than a localized message.
        return try {
            Result.success(response.body<RefreshResponse>())
        } catch (e: Exception) {
            netLog.e { "refreshToken: unexpected failure: ${e::class.simpleName}: ${e.message}" }
            Result.failure(e)
        }
    }

    /**
     * Fetches the user's real country from /api/me/ip using the bypass client.
     * [authToken] is passed to [bypassGet] with the request.
     */
    suspend fun fetchRealCountryBypassed(authToken: String): Result<String?> {
        // The outer try catches anything thrown by bypassGet or by either fold lambda. One example
        // is a decode error that is not a SerializationException, which the inner catch lets
        // through.
        return try {
            bypassGet("$bypassBaseUrl/api/me/ip", authToken).fold(
                onSuccess = { raw ->
                    try {
                        // The result value can be null when the response has no country code,
                        // which is why the return type is Result<String?>.
                        Result.success(bypassJson.decodeFromString<MeIpResponse>(raw).countryCode)
                    } catch (e: SerializationException) {
                        // The whole raw response text is logged here.
                        netLog.e { "fetchRealCountryBypassed: unparseable response: $raw" }
                        Result.failure(e)
                    }
                },
                onFailure = { e ->
                    val is401 = e.message?.contains("HTTP 401") == true
                    if (is401) {
                        Result.failure(UnauthorizedException())
                    } else {
                        netLog.e { "fetchRealCountryBypassed failed: ${e.message}" }
                        Result.failure(e)
                    }
                },
            )
        } catch (e: Exception) {
            netLog.e { "fetchRealCountryBypassed: unexpected failure: ${e::class.simpleName}: ${e.message}" }
            Result.failure(e)
        }
    }

    /**
     * Asks the server what IP it sees for this request, using [httpClient].
     */
    suspend fun fetchApparentIp(authToken: String): Result<MeIpResponse> {
        val response: HttpResponse
        try {
            response = httpClient.get("$baseUrl/api/me/ip") {
                // The token is sent exactly as given, with only the "Bearer " prefix added.
                header("Authorization", "Bearer $authToken")
            }
        } catch (_: HttpRequestTimeoutException) {
            return Result.failure(Exception(strings().serverNotResponding))
        } catch (_: IOException) {
            return Result.failure(Exception(strings().cannotConnectToServer))
        } catch (e: Exception) {
            netLog.e { "fetchApparentIp: unexpected failure: ${e::class.simpleName}: ${e.message}" }
            return Result.failure(e)
        }

        if (response.status == HttpStatusCode.Unauthorized) {
            return Result.failure(UnauthorizedException())
        }
        if (!response.status.isSuccess()) {
            netLog.e { "fetchApparentIp failed, HTTP ${response.status.value}" }
            return Result.failure(Exception(strings().serverError(response.status.value)))
        }
        return try {
            Result.success(response.body<MeIpResponse>())
        } catch (e: Exception) {
            netLog.e { "fetchApparentIp: unparseable response: ${e.message}" }
            Result.failure(e)
        }
    }

    /**
     * POST /api/replace-server — asks the server for a replacement server in [zone].
     */
    suspend fun replaceServer(authToken: String, zone: String, reason: String): Result<Unit> {
        val response: HttpResponse
        try {
            response = httpClient.post("$baseUrl/api/replace-server") {
                contentType(ContentType.Application.Json)
                header("Authorization", "Bearer $authToken")
                // The zone and the reason go in the JSON body, while the token goes in the
                // Authorization header.
                setBody(ReplaceServerRequest(zone, reason))
            }
        } catch (_: HttpRequestTimeoutException) {
            return Result.failure(Exception(strings().serverNotResponding))
        } catch (_: IOException) {
            return Result.failure(Exception(strings().cannotConnectToServer))
        } catch (e: Exception) {
            netLog.e { "replaceServer: unexpected failure: ${e::class.simpleName}: ${e.message}" }
            return Result.failure(e)
        }

        // As in the other authenticated calls, 401 is reported before the generic status check so
        // the caller can react to an expired session.
        if (response.status == HttpStatusCode.Unauthorized) {
            return Result.failure(UnauthorizedException())
        }
        if (!response.status.isSuccess()) {
            netLog.e { "replaceServer: unexpected HTTP ${response.status.value}" }
            return Result.failure(Exception(strings().serverError(response.status.value)))
        }
        return Result.success(Unit)
    }
}
