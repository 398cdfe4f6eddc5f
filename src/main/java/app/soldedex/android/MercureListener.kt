/*
 * Keeps one Mercure server-sent-events subscription alive, reconnecting in a loop until the
 * caller's coroutine is cancelled or authentication cannot be restored. Each pass reads the stored
 * auth token, exchanges it for a hub URL, subscriber token and topic list, then streams the hub
 * response line by line on the IO dispatcher. Blank-line-terminated groups of data lines are
 * decoded as JSON events and handed to the event callback. Failures wait for a delay that doubles
 * up to a cap, and a refresh is tried when the server rejects the token.
 */
package app.soldedex.android

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.MercureClient
import unnamed.MercureEvent
import unnamed.UnauthorizedException

/**
 * Single Mercure SSE listener loop.
 *
 * The SSE connection runs on [Dispatchers.IO]. Uses one reconnect strategy
 * (exponential backoff, reset after a token with topics has been obtained) and
 * logs out via the callback when the token can't be refreshed.
 */
object MercureListener {
    /**
     * With repeated failures the wait goes 5000, 10000, 20000, 40000, then stays at 60000 ms.
     */
    private const val BACKOFF_FLOOR_MS = 5_000L
    private const val BACKOFF_CAP_MS = 60_000L

    /**
     * Unknown fields in an event payload are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A zero read timeout disables it, so a quiet stream stays open until the server closes it or
     * the call is cancelled.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Runs until explicitly cancelled (via the caller's coroutine scope) or until
     * authentication is irrecoverably gone ([onAuthFailed] is called instead).
     * [onEvent] runs on [Dispatchers.IO].
     */
    suspend fun listen(
        onAuthFailed: () -> Unit,
        onEvent: (MercureEvent) -> Unit,
    ) {
        // Local to one listen call and reset to the floor only after a token with topics has been
        // obtained.
        var backoff = BACKOFF_FLOOR_MS
        while (true) {
            try {
                val authToken = AuthStorage.authToken()
                if (authToken == null) {
                    onAuthFailed()
                    return
                }

                val tokenResult = MercureClient.fetchToken(authToken)
                // Only an unauthorized failure leads to a refresh; any other failure falls through
                // to the getOrElse below.
                if (tokenResult.exceptionOrNull() is UnauthorizedException) {
                    DevLog.event("Mercure: token fetch unauthorized, attempting token refresh")
                    val refreshResult = AuthStorage.refreshTokenAndStore()
                    when {
                        refreshResult.isSuccess -> {
                            DevLog.event("Mercure: token refreshed, retrying")
                            // Retries right away, with no delay and no change to the backoff.
                            continue
                        }
                        refreshResult.exceptionOrNull() is UnauthorizedException -> {
                            DevLog.event("Mercure: token refresh failed (refresh token invalid), logging out")
                            onAuthFailed()
                            return
                        }
                        else -> {
                            DevLog.event("Mercure: token refresh failed transiently: ${refreshResult.exceptionOrNull()?.message}")
                            delay(backoff)
                            backoff = (backoff * 2).coerceAtMost(BACKOFF_CAP_MS)
                            continue
                        }
                    }
                }

                // The lambda is inline, so its continue skips to the next loop pass after the
                // delay.
                val mercureInfo = tokenResult.getOrElse { err ->
                    DevLog.event("Mercure: token fetch failed: ${err.message}")
                    delay(backoff)
                    backoff = (backoff * 2).coerceAtMost(BACKOFF_CAP_MS)
                    continue
                }

                val (hubUrl, subscriberToken, topics) = mercureInfo
                // An empty topic list counts as a failure and grows the backoff.
                if (topics.isEmpty()) {
                    DevLog.event("Mercure: no topics to subscribe to, skipping this attempt")
                    delay(backoff)
                    backoff = (backoff * 2).coerceAtMost(BACKOFF_CAP_MS)
                    continue
                }

                // A fully-obtained token + non-empty topics is a successful round trip.
                backoff = BACKOFF_FLOOR_MS
                DevLog.event("Mercure: connecting to $hubUrl, topics=$topics")
                withContext(Dispatchers.IO) {
                    // Each topic becomes its own URL-encoded match parameter, e.g. topics "a b"
                    // and "c" give "match=a+b&match=c".
                    val topicParams = topics.joinToString("&") { "match=${URLEncoder.encode(it, "UTF-8")}" }
                    val request = Request.Builder()
                        .url("$hubUrl?$topicParams")
                        .header("Authorization", "Bearer $subscriberToken")
                        .build()
                    val call = client.newCall(request)
                    // Cancelling the caller cancels the call, which also ends a read that waits on
                    // a quiet stream; the watcher itself goes when this attempt ends.
                    val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                        try { awaitCancellation() } finally { call.cancel() }
                    }
                    call.execute().use { response ->
                        if (!response.isSuccessful) {
                            val preview = try {
                                response.body?.string()?.take(500) ?: ""
                            } catch (e: Exception) {
                                "<unreadable: ${e.message}>"
                            }
                            // Caught by the outer catch, so a rejected connection waits with the
                            // growing backoff.
                            throw Exception("Mercure hub HTTP ${response.code}, body: $preview")
                        }
                        DevLog.event("Mercure: SSE connected, topics=$topics")
                        // With no body the use block ends early, but the watcher is still
                        // cancelled below.
                        val source = response.body?.source() ?: return@use
                        val buf = mutableListOf<String>()
                        while (true) {
                            // Null means the server closed the stream.
                            val line = source.readUtf8Line() ?: break
                            when {
                                // A blank line ends an event; data lines gathered so far are
                                // joined with newlines, e.g. "{" and "}" give "{\n}".
                                line.isEmpty() -> {
                                    if (buf.isNotEmpty()) {
                                        val payload = buf.joinToString("\n")
                                        buf.clear()
                                        try {
                                            onEvent(json.decodeFromString<MercureEvent>(payload))
                                        } catch (e: SerializationException) {
                                            DevLog.event("Mercure: unparseable event payload: $payload")
                                        }
                                    }
                                }
                                // Lines that do not start with "data:" are ignored, and each value
                                // is trimmed of surrounding spaces.
                                line.startsWith("data:") -> buf.add(line.removePrefix("data:").trim())
                            }
                        }
                    }
                    // withContext waits for its child coroutines, so the watcher must be cancelled
                    // for this block to return.
                    watcher.cancel()
                }
                DevLog.event("Mercure: SSE stream ended, reconnecting")
                // A normal end of stream waits only the floor delay, since the backoff was already
                // reset.
                delay(BACKOFF_FLOOR_MS)
            } catch (e: Exception) {
                // When the caller cancels, the read fails here, and the following delay throws the
                // cancellation out of the loop.
                DevLog.event("Mercure: listen failed: ${e.javaClass.simpleName}: ${e.message}")
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(BACKOFF_CAP_MS)
            }
        }
    }
}
