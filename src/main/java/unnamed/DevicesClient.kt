/*
 * Wraps five authenticated device endpoints on the shared httpClient at baseUrl, and each one
 * turns every outcome into a Result instead of throwing. Every method follows one pattern: send
 * the request with a Bearer token, map timeouts and I/O errors to localized messages, map 401 to
 * UnauthorizedException, and map other non-2xx codes to a localized serverError message. Only
 * after those checks is the body read, where a method reads one at all. Exceptions not covered by
 * those branches fall through to an outer catch that logs them and wraps them. The object keeps no
 * state of its own, so the calls are independent and may run in any order.
 */
package unnamed

import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException

/**
 * Thin wrapper over the device-management endpoints.
 */
object DevicesClient {

    /** GET /api/devices — returns the current user's devices. */
    suspend fun list(authToken: String): Result<List<DeviceInfo>> {
        // The outer try catches anything that the inner handlers and the status branches do not,
        // such as a failure while building the request, and returns that exception unchanged.
        return try {
            // The returns inside these catch blocks leave the whole function with a Result, so the
            // outer catch never sees timeouts or I/O errors from the request.
            val response = try {
                httpClient.get("$baseUrl/api/devices") {
                    header("Authorization", "Bearer $authToken")
                }
            } catch (e: HttpRequestTimeoutException) {
                // Timeouts are matched before IOException so they report the not-responding
                // message rather than the general cannot-connect one.
                return Result.failure(Exception(strings().serverNotResponding))
            } catch (e: IOException) {
                return Result.failure(Exception(strings().cannotConnectToServer))
            }

            when {
                // This is checked before isSuccess because 401 is also a non-success code. With
                // the order swapped, an expired token would surface as serverError(401) instead of
                // UnauthorizedException, which callers can single out.
                response.status == HttpStatusCode.Unauthorized ->
                    Result.failure(UnauthorizedException())
                !response.status.isSuccess() -> {
                    netLog.e { "Devices: list failed, HTTP ${response.status.value}" }
                    // For example, a 503 reply gives serverError(503), and the raw code is also
                    // written to the error log.
                    Result.failure(Exception(strings().serverError(response.status.value)))
                }
                else -> try {
                    // The list arrives wrapped in DevicesResponse, so only its devices field is
                    // returned. A body that fails to deserialize returns the raw exception, not a
                    // localized message.
                    Result.success(response.body<DevicesResponse>().devices)
                } catch (e: Exception) {
                    netLog.e { "Devices: unparseable list response: ${e.message}" }
                    Result.failure(e)
                }
            }
        } catch (e: Exception) {
            // The class name is logged as well as the message, so a failure still shows its type
            // when the message is null.
            netLog.e { "Devices: list failed: ${e::class.simpleName}: ${e.message}" }
            Result.failure(e)
        }
    }

    /**
     * PATCH /api/devices/{targetDeviceId} — renames a device. Returns the
     * updated device row.
     */
    suspend fun rename(
        authToken: String,
        targetDeviceId: String,
        name: String,
    ): Result<DeviceInfo> {
        return try {
            val response = try {
                // targetDeviceId is placed in the path as given, with no encoding step here.
                httpClient.patch("$baseUrl/api/devices/$targetDeviceId") {
                    contentType(ContentType.Application.Json)
                    header("Authorization", "Bearer $authToken")
                    setBody(RenameDeviceRequest(name = name))
                }
            } catch (e: HttpRequestTimeoutException) {
                return Result.failure(Exception(strings().serverNotResponding))
            } catch (e: IOException) {
                return Result.failure(Exception(strings().cannotConnectToServer))
            }

            when {
                response.status == HttpStatusCode.Unauthorized ->
                    Result.failure(UnauthorizedException())
                !response.status.isSuccess() -> {
                    netLog.e { "Devices: rename failed, HTTP ${response.status.value}" }
                    Result.failure(Exception(strings().serverError(response.status.value)))
                }
                else -> try {
                    // Unlike list, the response body is decoded directly as the updated
                    // DeviceInfo, with no container to unwrap.
                    Result.success(response.body<DeviceInfo>())
                } catch (e: Exception) {
                    netLog.e { "Devices: unparseable rename response: ${e.message}" }
                    Result.failure(e)
                }
            }
        } catch (e: Exception) {
            netLog.e { "Devices: rename failed: ${e::class.simpleName}: ${e.message}" }
            Result.failure(e)
        }
    }

    /**
     * POST /api/devices/claim-slot — asks the server for a device slot for
     * the caller. Any non-success status is logged and returned as a failure.
     */
    suspend fun claimSlot(authToken: String): Result<Unit> {
        // This follows the same shape as list, but it sends no request body and reads no response
        // body.
        return try {
            val response = try {
                httpClient.post("$baseUrl/api/devices/claim-slot") {
                    header("Authorization", "Bearer $authToken")
                }
            } catch (e: HttpRequestTimeoutException) {
                return Result.failure(Exception(strings().serverNotResponding))
            } catch (e: IOException) {
                return Result.failure(Exception(strings().cannotConnectToServer))
            }

            when {
                response.status == HttpStatusCode.Unauthorized ->
                    Result.failure(UnauthorizedException())
                // Any 2xx status counts as success, since the response body is never read and
                // cannot affect the result.
                !response.status.isSuccess() -> {
                    netLog.e { "Devices: claimSlot failed, HTTP ${response.status.value}" }
                    Result.failure(Exception(strings().serverError(response.status.value)))
                }
                else -> Result.success(Unit)
            }
        } catch (e: Exception) {
            netLog.e { "Devices: claimSlot failed: ${e::class.simpleName}: ${e.message}" }
            Result.failure(e)
        }
    }

    /**
     * PATCH /api/devices/locale — tells the server the caller's own locale
     * (e.g. "en", "de").
     */
    suspend fun setLocale(authToken: String, locale: String): Result<Unit> {
        return try {
            val response = try {
                httpClient.patch("$baseUrl/api/devices/locale") {
                    contentType(ContentType.Application.Json)
                    header("Authorization", "Bearer $authToken")
                    // The locale string is sent inside SetLocaleRequest exactly as passed, and
                    // nothing here checks its format.
                    setBody(SetLocaleRequest(locale = locale))
                }
            } catch (e: HttpRequestTimeoutException) {
                return Result.failure(Exception(strings().serverNotResponding))
            } catch (e: IOException) {
                return Result.failure(Exception(strings().cannotConnectToServer))
            }

            when {
                response.status == HttpStatusCode.Unauthorized ->
                    Result.failure(UnauthorizedException())
                // A 401 has already taken the branch above, so any other non-2xx code, such as
                // 404, becomes serverError(404).
                !response.status.isSuccess() -> {
                    netLog.e { "Devices: setLocale failed, HTTP ${response.status.value}" }
                    Result.failure(Exception(strings().serverError(response.status.value)))
                }
                else -> Result.success(Unit)
            }
        } catch (e: Exception) {
            netLog.e { "Devices: setLocale failed: ${e::class.simpleName}: ${e.message}" }
            Result.failure(e)
        }
    }

    /**
     * PATCH /api/devices/version — reports the caller's own app version and
     * platform to the server. Mirrors [setLocale]'s shape.
     */
    suspend fun reportVersion(authToken: String, appVersion: String, platform: String): Result<Unit> {
        return try {
            val response = try {
                httpClient.patch("$baseUrl/api/devices/version") {
                    contentType(ContentType.Application.Json)
                    header("Authorization", "Bearer $authToken")
                    // Both values travel in one JSON body, so the version and the platform are
                    // always reported together in a single request.
                    setBody(SetVersionRequest(appVersion = appVersion, platform = platform))
                }
            } catch (e: HttpRequestTimeoutException) {
                return Result.failure(Exception(strings().serverNotResponding))
            } catch (e: IOException) {
                return Result.failure(Exception(strings().cannotConnectToServer))
            }

            when {
                response.status == HttpStatusCode.Unauthorized ->
                    Result.failure(UnauthorizedException())
                !response.status.isSuccess() -> {
                    netLog.e { "Devices: reportVersion failed, HTTP ${response.status.value}" }
                    Result.failure(Exception(strings().serverError(response.status.value)))
                }
                else -> Result.success(Unit)
            }
        } catch (e: Exception) {
            netLog.e { "Devices: reportVersion failed: ${e::class.simpleName}: ${e.message}" }
            Result.failure(e)
        }
    }
}
