/*
 * Requests the range strings for one zone from the server with a bearer token and returns them in
 * a Result, turning timeouts, connection errors, 401s, other non-success statuses and unreadable
 * bodies into failures instead of throwing.
 */
package unnamed

import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.io.IOException

object CountryRangesClient {

    suspend fun fetch(authToken: String, zone: String): Result<List<String>> {
        return try {
            // Only colons are encoded, so "a:b" becomes "a%3Ab" in the path.
            val encodedZone = zone.replace(":", "%3A")
            val response = try {
                httpClient.get("$baseUrl/api/country-ranges/$encodedZone") {
                    header("Authorization", "Bearer $authToken")
                }
            } catch (e: HttpRequestTimeoutException) {
                return Result.failure(Exception(strings().serverNotResponding))
            } catch (e: IOException) {
                return Result.failure(Exception(strings().cannotConnectToServer))
            }

            // This is checked before the generic status test so callers get UnauthorizedException
            // rather than a server-error message.
            if (response.status == HttpStatusCode.Unauthorized)
                return Result.failure(UnauthorizedException())

            if (!response.status.isSuccess()) {
                netLog.e("CountryRanges: fetch failed for $zone, HTTP ${response.status.value}")
                return Result.failure(Exception(strings().serverError(response.status.value)))
            }

            try {
                Result.success(response.body<CountryRangesResponse>().ranges)
            } catch (e: Exception) {
                netLog.e("CountryRanges: unparseable response for $zone: ${e.message}")
                Result.failure(e)
            }
        } catch (e: Exception) {
            netLog.e("CountryRanges: fetch failed: ${e::class.simpleName}: ${e.message}")
            Result.failure(e)
        }
    }
}
