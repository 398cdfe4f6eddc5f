/*
 * Sends the bearer token to the tariff endpoint and turns every outcome into a Result: the parsed
 * plan, or a failure holding a localized message, an UnauthorizedException for 401, or the caught
 * exception itself.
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
 * Fetches the account's plan from GET /api/tariff.
 */
object TariffClient {

    suspend fun fetch(authToken: String): Result<TariffInfo> {
        return try {
            val response = try {
                httpClient.get("$baseUrl/api/tariff") {
                    header("Authorization", "Bearer $authToken")
                }
            } catch (e: HttpRequestTimeoutException) {
                // Timeouts and I/O errors return at once with a user-facing message, so they never
                // reach the outer catch, which would keep the raw exception.
                return Result.failure(Exception(strings().serverNotResponding))
            } catch (e: IOException) {
                return Result.failure(Exception(strings().cannotConnectToServer))
            }

            // A 401 is tested before the general status check, so callers can tell a rejected
            // token apart from other server errors.
            if (response.status == HttpStatusCode.Unauthorized)
                return Result.failure(UnauthorizedException())

            if (!response.status.isSuccess()) {
                netLog.e { "Tariff: fetch failed, HTTP ${response.status.value}" }
                return Result.failure(Exception(strings().serverError(response.status.value)))
            }

            try {
                Result.success(response.body<TariffInfo>())
            } catch (e: Exception) {
                netLog.e { "Tariff: unparseable response: ${e.message}" }
                Result.failure(e)
            }
        } catch (e: Exception) {
            netLog.e { "Tariff: fetch failed: ${e::class.simpleName}: ${e.message}" }
            Result.failure(e)
        }
    }
}
