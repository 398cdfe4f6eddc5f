/*
 * Wraps three bearer-token calls on the server's sites collection (list, add and delete) and turns
 * their failures into Result values instead of thrown errors, except cancellation. All three share
 * one pipeline: send through the shared httpClient, map 401 to UnauthorizedException, map other
 * non-2xx statuses to a localized server-error message carrying the status code, and map timeouts
 * and I/O errors to their own localized messages. list and add then decode a SitesResponse and
 * return its sites, while delete only checks the status.
 */
package unnamed

import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.coroutines.CancellationException

object SitesClient {

    /** Lists the sites visible to [authToken]. */
    suspend fun list(authToken: String): Result<List<SiteInfo>> = try {
        val response = httpClient.get("$baseUrl/api/sites") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
        }
        when {
            // 401 is tested before the general success check so callers can tell a rejected token
            // apart from other errors; without this order it would fall into the generic
            // server-error branch. It is not logged.
            response.status == HttpStatusCode.Unauthorized ->
                Result.failure(UnauthorizedException())
            !response.status.isSuccess() -> {
                netLog.e { "Sites: list failed, HTTP ${response.status.value}" }
                Result.failure(Exception(strings().serverError(response.status.value)))
            }
            else -> {
                // Decoding is caught here so that a malformed 2xx body yields the
                // unparseableResponse message rather than reaching the outer catch-all, which
                // would return the raw exception.
                try {
                    val body = response.body<SitesResponse>()
                    Result.success(body.sites)
                } catch (e: Exception) {
                    netLog.e { "Sites: unparseable list response: ${e.message}" }
                    Result.failure(Exception(strings().unparseableResponse))
                }
            }
        }
    } catch (e: HttpRequestTimeoutException) {
        // Listed before the IOException catch so a request timeout gets its own message instead of
        // the connection one.
        Result.failure(Exception(strings().serverNotResponding))
    } catch (e: IOException) {
        Result.failure(Exception(strings().cannotConnectToServer))
    } catch (e: CancellationException) {
        // A cancelled caller stays cancelled instead of getting a failure to act on.
        throw e
    } catch (e: Exception) {
        // Anything not matched above is logged with its class name and returned unchanged, so its
        // message is not localized.
        netLog.e { "Sites: list failed: ${e::class.simpleName}: ${e.message}" }
        Result.failure(e)
    }

    /**
     * Adds [domains] to the site list; returns the site list from the
     * server's response.
     */
    suspend fun add(authToken: String, domains: List<String>): Result<List<SiteInfo>> = try {
        val response = httpClient.post("$baseUrl/api/sites") {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.Authorization, "Bearer $authToken")
            // The JSON content type is set so that AddSitesRequest is serialized as a JSON body.
            setBody(AddSitesRequest(domains))
        }
        when {
            response.status == HttpStatusCode.Unauthorized ->
                Result.failure(UnauthorizedException())
            !response.status.isSuccess() -> {
                netLog.e { "Sites: add failed, HTTP ${response.status.value}" }
                Result.failure(Exception(strings().serverError(response.status.value)))
            }
            else -> {
                try {
                    val body = response.body<SitesResponse>()
                    // The result is the whole list the server sends back, not only the newly added
                    // domains.
                    Result.success(body.sites)
                } catch (e: Exception) {
                    netLog.e { "Sites: unparseable add response: ${e.message}" }
                    Result.failure(Exception(strings().unparseableResponse))
                }
            }
        }
    } catch (e: HttpRequestTimeoutException) {
        Result.failure(Exception(strings().serverNotResponding))
    } catch (e: IOException) {
        Result.failure(Exception(strings().cannotConnectToServer))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        netLog.e { "Sites: add failed: ${e::class.simpleName}: ${e.message}" }
        Result.failure(e)
    }

    /** Deletes the site identified by [siteId]. */
    suspend fun delete(authToken: String, siteId: String): Result<Unit> = try {
        val response = httpClient.delete("$baseUrl/api/sites/$siteId") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
        }
        when {
            response.status == HttpStatusCode.Unauthorized ->
                Result.failure(UnauthorizedException())
            !response.status.isSuccess() -> {
                netLog.e { "Sites: delete failed, HTTP ${response.status.value}" }
                Result.failure(Exception(strings().serverError(response.status.value)))
            }
            else -> Result.success(Unit)
        }
    } catch (e: HttpRequestTimeoutException) {
        Result.failure(Exception(strings().serverNotResponding))
    } catch (e: IOException) {
        Result.failure(Exception(strings().cannotConnectToServer))
    } catch (e: CancellationException) {
        // Rethrown for the same reason as in list.
        throw e
    } catch (e: Exception) {
        netLog.e { "Sites: delete failed: ${e::class.simpleName}: ${e.message}" }
        Result.failure(e)
    }
}
