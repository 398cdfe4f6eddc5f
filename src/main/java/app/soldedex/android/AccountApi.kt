/*
 * Fetches the account profile over HTTP and offers it, along with device and tariff calls, as
 * suspend functions that throw instead of returning Result. ProfileClient.fetch maps each outcome
 * of the request to its own Result. withStoredToken is the shared path: it reads the stored token,
 * passes it to AuthStorage.withAuthRetry with a client call, and unwraps the Result for AccountApi
 * and Tier.
 */
package app.soldedex.android

import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import unnamed.DeviceInfo
import unnamed.DevicesClient
import unnamed.TariffClient
import unnamed.TariffInfo
import unnamed.UnauthorizedException
import unnamed.baseUrl
import unnamed.httpClient
import unnamed.netLog
import unnamed.strings
import java.io.IOException

/** The account's active devices and its device maximum (GET /api/profile). */
@Serializable
data class ProfileInfo(
    val activeDevices: List<DeviceInfo>,
    val maxDevices: Int,
)

object ProfileClient {
    suspend fun fetch(authToken: String): Result<ProfileInfo> = try {
        val response: HttpResponse = try {
            httpClient.get("$baseUrl/api/profile") {
                header("Authorization", "Bearer $authToken")
            }
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts and I/O errors return from fetch at once with a user-facing message, so the
            // outer catch never logs them.
            return Result.failure(Exception(strings().serverNotResponding))
        } catch (e: IOException) {
            return Result.failure(Exception(strings().cannotConnectToServer))
        }

        when {
            // 401 is checked before the general non-2xx branch, so callers can tell a rejected
            // token apart from other server errors.
            response.status == HttpStatusCode.Unauthorized -> Result.failure(UnauthorizedException())
            !response.status.isSuccess() -> {
                netLog.e("Profile: fetch failed, HTTP ${response.status.value}")
                Result.failure(Exception(strings().serverError(response.status.value)))
            }
            else -> try {
                // A 2xx body that does not deserialize into ProfileInfo becomes a failure with a
                // generic message, and its cause goes only to the log.
                Result.success(response.body<ProfileInfo>())
            } catch (e: Exception) {
                netLog.e("Profile: unparseable response: ${e.message}")
                Result.failure(Exception(strings().unparseableResponse))
            }
        }
    } catch (e: Exception) {
        netLog.e("Profile: fetch failed: ${e::class.simpleName}: ${e.message}")
        Result.failure(e)
    }
}

/** Runs [call] with the stored token through [AuthStorage.withAuthRetry]; throws on failure. */
private suspend fun <T> withStoredToken(call: suspend (String) -> Result<T>): T {
    // Without a stored token, no request is made.
    val token = AuthStorage.authToken() ?: throw UnauthorizedException()
    // Only the first element of the returned pair is used, and getOrThrow rethrows its failure as
    // the exception itself.
    return AuthStorage.withAuthRetry(token, call).first.getOrThrow()
}

/** The account calls MainActivity makes; each throws on failure. */
class AccountApi {
    suspend fun profile(): ProfileInfo = withStoredToken { ProfileClient.fetch(it) }

    /** True when a slot was freed: the server frees the oldest other device's slot or fails. */
    suspend fun claimOldestDevice(): Boolean = withStoredToken { DevicesClient.claimSlot(it) }.let { true }

    suspend fun refreshDevices(): List<DeviceInfo> = withStoredToken { DevicesClient.list(it) }
}

/** The account's plan, as [TariffClient] last returned it. */
class Tier {
    var tariff: TariffInfo? = null
        private set

    suspend fun refresh() {
        // When the fetch fails, the assignment is skipped and the exception propagates, so tariff
        // keeps its previous value, which is null until the first success.
        tariff = withStoredToken { TariffClient.fetch(it) }
    }
}
