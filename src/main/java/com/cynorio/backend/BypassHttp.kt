package com.cynorio.backend

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Plain GET requests on their own OkHttp client, apart from the app's shared
 * HTTP client, for calls that must go around the tunnel.
 */
object BypassHttp {
    /**
     * One client for every call, so connections and threads are pooled across requests.
     */
    private val client = OkHttpClient()

    /**
     * GETs [url] with a Bearer [bearerToken]. Returns the body text on 2xx; any other status
     * fails with a message that carries `HTTP <code>`, and a network error fails with itself.
     */
    suspend fun get(url: String, bearerToken: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $bearerToken")
                .build()
            // use closes the response on every path, including the throw for a non-2xx status.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
                // A 2xx response with no body gives an empty string.
                response.body?.string() ?: ""
            }
        }
    }
}
