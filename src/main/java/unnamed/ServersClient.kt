/*
 * Fetches the server list with a bearer token and returns the outcome as a Result rather than
 * throwing. Transport timeouts and I/O errors become failures with localized messages, 401 and 403
 * map to dedicated exceptions, and other non-success statuses and undecodable bodies are logged
 * and reported as message failures.
 */
package unnamed

import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.io.IOException

object ServersClient {
    suspend fun fetch(authToken: String): Result<List<ServerInfo>> = try {
        // Transport errors return early, before any status check and without the outer logging.
        val response: HttpResponse = try {
            httpClient
                .get("$baseUrl/api/servers") {
                    header("Authorization", "Bearer $authToken")
                }
        } catch (e: HttpRequestTimeoutException) {
            return Result.failure(Exception(strings().serverNotResponding))
        } catch (e: IOException) {
            return Result.failure(Exception(strings().cannotConnectToServer))
        }

        when {
            // 401 and 403 are checked before the generic branch, so a 403 never becomes
            // serverError(403).
            response.status == HttpStatusCode.Unauthorized -> Result.failure(UnauthorizedException())
            response.status == HttpStatusCode.Forbidden -> Result.failure(DeviceLimitException())
            !response.status.isSuccess() -> {
                netLog.e("Servers: fetch failed, HTTP ${response.status.value}")
                Result.failure(Exception(strings().serverError(response.status.value)))
            }
            else -> try {
                // Only the servers field is returned.
                Result.success(response.body<ServersResponse>().servers)
            } catch (e: Exception) {
                netLog.e("Servers: unparseable response: ${e.message}")
                Result.failure(Exception(strings().unparseableResponse))
            }
        }
    } catch (e: Exception) {
        // Any other exception is logged and returned unchanged.
        netLog.e("Servers: fetch failed: ${e::class.simpleName}: ${e.message}")
        Result.failure(e)
    }
}
