package unnamed

import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.io.IOException

/**
 * Fetches app version metadata from the server's
 * `/api/app-versions/latest` endpoint.
 */
object AppVersionsClient {

    /**
     * Fetches the latest version info for the given [platform].
     *
     * @param platform platform name sent as the `platform` query parameter.
     * @return the version info, or a failure carrying a user-facing message
     *   (or the parse error when the response body can't be read).
     */
    suspend fun fetchLatest(platform: String): Result<AppVersionInfo> {
        return try {
            val response = httpClient.get(
                "$baseUrl/api/app-versions/latest" +
                "?platform=${platform}"
            )

            // Non-2xx responses never reach body parsing.
            if (!response.status.isSuccess()) {
                netLog.e { "AppVersions: fetch failed for $platform, HTTP ${response.status.value}" }
                return Result.failure(Exception(strings().serverError(response.status.value)))
            }

            // Body parse errors are reported as-is rather than as a generic error.
            try {
                Result.success(response.body<AppVersionInfo>())
            } catch (e: Exception) {
                netLog.e { "AppVersions: unparseable response: ${e.message}" }
                Result.failure(e)
            }
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception(strings().serverNotResponding))
        } catch (e: IOException) {
            Result.failure(Exception(strings().cannotConnectToServer))
        } catch (e: Exception) {
            netLog.e { "AppVersions: unexpected error: ${e.message}" }
            Result.failure(Exception(strings().unexpectedError))
        }
    }
}
