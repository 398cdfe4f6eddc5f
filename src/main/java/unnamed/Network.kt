package unnamed

import co.touchlab.kermit.Logger
import com.cynorio.backend.BypassHttp
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Top-level network wiring: the selected environment, the base URLs and
 * one shared [HttpClient].
 */
internal val netLog = Logger.withTag("VpnProNetwork")

val environment: Environment by lazy {
    val raw = System.getenv("VPNPRO_ENV") ?: System.getProperty("vpnpro.env")
    // Matching is case-insensitive; an unset or unknown value falls back to LOCAL.
    Environment.entries.firstOrNull { it.name == raw?.uppercase() } ?: Environment.LOCAL
}

val baseUrl: String by lazy {
    // Fails on first access, not at startup, when neither an override nor a default URL exists.
    System.getenv("VPNPRO_AUTH_BASE_URL")
        ?: environment.defaultBaseUrl
        ?: error(
            "No base URL for VPNPRO_ENV=$environment - it isn't deployed yet. " +
                "Set VPNPRO_AUTH_BASE_URL explicitly to point at it.",
        )
}

/**
 * Base URL for bypass requests. Falls back to [baseUrl] unless
 * VPNPRO_BYPASS_BASE_URL is set.
 */
val bypassBaseUrl: String by lazy {
    System.getenv("VPNPRO_BYPASS_BASE_URL") ?: baseUrl
}

/**
 * HTTP GET used for bypass requests. Defaults to [BypassHttp.get] and can
 * be replaced.
 */
internal var bypassGet: suspend (url: String, bearerToken: String) -> Result<String> =
    { url, token -> BypassHttp.get(url, token) }

/**
 * Returns a new bearer to retry with, or null when no refresh is possible —
 * at which point the pending call falls through as if the expiry hadn't
 * been intercepted.
 */
internal var onTokenExpired: suspend () -> String? = { null }

/**
 * Shared HttpClient.
 *
 * The `HttpSend` interceptor wraps every outgoing call: when a request that
 * carries an `Authorization` header comes back with 401, [onTokenExpired]
 * is asked for a new token and the request is replayed once with it.
 * Anything else is passed through unchanged.
 */
val httpClient = HttpClient(OkHttp) {
    install(ContentNegotiation) {
        json(
            Json {
                ignoreUnknownKeys = true
            },
        )
    }
    install(HttpTimeout) { requestTimeoutMillis = 10_000 }
    // Non-2xx responses don't throw, which is what lets the interceptor inspect a 401 status.
    expectSuccess = false
}.also { client ->
    client.plugin(HttpSend).intercept { request ->
        val originalCall = execute(request)
        // Only a 401 triggers a refresh; every other status, including 403, is returned as is.
        if (originalCall.response.status != HttpStatusCode.Unauthorized) return@intercept originalCall
        // A request sent without credentials gets its 401 back untouched, so anonymous calls never
        // trigger a token refresh.
        if (request.headers[HttpHeaders.Authorization] == null) return@intercept originalCall
        val newToken = onTokenExpired.invoke() ?: return@intercept originalCall
        // The old header is removed before appending, so the replay carries exactly one
        // Authorization value.
        request.headers.remove(HttpHeaders.Authorization)
        request.headers.append(HttpHeaders.Authorization, "Bearer $newToken")
        // The replay is not intercepted again: a second 401 is returned to the caller rather than
        // looping.
        execute(request)
    }
}
