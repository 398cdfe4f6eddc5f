/*
 * Makes one authenticated GET and turns every outcome into a Result instead of throwing. A timeout
 * or I/O error becomes a localized message, a 401 becomes UnauthorizedException, any other
 * non-success status becomes a server-error message, and a body that fails to decode keeps its own
 * exception.
 */
package unnamed

import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.io.IOException

/**
 * Fetches the push hub's URL, a subscriber token and the topics from
 * GET /api/mercure/token.
 */
object MercureClient {

    /** A 401 fails with [UnauthorizedException], so the listener can refresh the session. */
    suspend fun fetchToken(authToken: String): Result<MercureTokenResponse> {
        // The outer catch handles any exception the inner branches do not.
        return try {
            val response = try {
                httpClient.get("$baseUrl/api/mercure/token") {
                    header("Authorization", "Bearer $authToken")
                }
            } catch (e: HttpRequestTimeoutException) {
                return Result.failure(Exception(strings().serverNotResponding))
            } catch (e: IOException) {
                return Result.failure(Exception(strings().cannotConnectToServer))
            }

            // Checked before isSuccess, so a 401 is not turned into the generic server-error
            // message.
            if (response.status == HttpStatusCode.Unauthorized)
                return Result.failure(UnauthorizedException())

            if (!response.status.isSuccess()) {
                netLog.e { "Mercure: token fetch failed, HTTP ${response.status.value}" }
                return Result.failure(Exception(strings().serverError(response.status.value)))
            }

            try {
                // A decode failure returns the raw exception, not unparseableResponse.
                Result.success(response.body<MercureTokenResponse>())
            } catch (e: Exception) {
                netLog.e { "Mercure: unparseable token response: ${e.message}" }
                Result.failure(e)
            }
        } catch (e: Exception) {
            netLog.e { "Mercure: token fetch failed: ${e::class.simpleName}: ${e.message}" }
            Result.failure(e)
        }
    }
}
