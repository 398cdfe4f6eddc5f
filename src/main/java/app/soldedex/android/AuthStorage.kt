package app.soldedex.android

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.cynorio.parser.crypto.Key
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.AuthClient
import unnamed.UnauthorizedException

object AuthStorage {
    private const val PREFS_NAME = "soldedex_auth"
    private const val KEY_PRIVATE_KEY = "private_key"
    private const val KEY_APPLICATION_ID = "application_id"
    private const val KEY_AUTH_TOKEN = "auth_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_REFRESH_EXPIRATION = "refresh_token_expiration"
    private const val KEY_SELECTED_ZONE = "selected_zone"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_MULTI_EXIT = "multi_exit_enabled"
    private const val KEY_WAS_CONNECTED = "was_connected"
    private const val KEY_AUTOSTART = "autostart_enabled"
    private const val KEY_BATTERY_OPT_PROMPTED = "battery_opt_prompted"
    private const val KEY_REAL_COUNTRY = "real_country"
    private const val KEY_CODE = "code"
    private const val KEY_CONNECT_MODE = "connect_mode"
    private const val KEY_SITES_LIST_MODE = "sites_list_mode"
    private const val KEY_LOCALE = "locale"

    private lateinit var prefs: SharedPreferences

    // Serializes refreshTokenAndStore() so concurrent callers never refresh with
    // the same stored refresh token at once; each caller reads the latest stored
    // refresh token only after the previous refresh has finished.
    private val refreshMutex = Mutex()

    /**
     * Must run before any other member, because prefs is lateinit and any access before this
     * throws UninitializedPropertyAccessException.
     */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun deviceId(context: Context): String {
        // ANDROID_ID can come back null, and then every such device reports the same fallback
        // string.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown-device"
    }

    /**
     * The ID is generated once and persisted; the context parameter is not used. clear() removes
     * it, so the next call after clear() yields a new UUID.
     */
    fun applicationId(context: Context): String {
        val existing = prefs.getString(KEY_APPLICATION_ID, null)
        if (existing != null) return existing

        val fresh = java.util.UUID.randomUUID().toString()
        prefs.edit().putString(KEY_APPLICATION_ID, fresh).apply()
        return fresh
    }

    /**
     * A key pair is created lazily on first use and persisted, so every later call returns the
     * same key until clear() removes it.
     */
    fun privateKey(): Key {
        val existing = prefs.getString(KEY_PRIVATE_KEY, null)
        if (existing != null) {
            return Key.fromBase64(existing)
        }

        val fresh = Key.generatePrivateKey()
        // apply() writes asynchronously, so two threads racing through the first call can each
        // generate and return different keys, and only one survives in storage.
        prefs.edit().putString(KEY_PRIVATE_KEY, fresh.toBase64()).apply()
        return fresh
    }

    fun authToken(): String? = prefs.getString(KEY_AUTH_TOKEN, null)
    fun refreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)
    /**
     * A value of 0 means no expiration has been stored.
     */
    fun refreshTokenExpiration(): Long = prefs.getLong(KEY_REFRESH_EXPIRATION, 0L)

    /**
     * All three values go in one editor commit, so readers never see a new auth token paired with
     * an old refresh token.
     */
    fun saveSession(authToken: String, refreshToken: String, refreshTokenExpiration: Long) {
        prefs.edit()
            .putString(KEY_AUTH_TOKEN, authToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putLong(KEY_REFRESH_EXPIRATION, refreshTokenExpiration)
            .apply()
    }

    /**
     * Refreshes the session with the stored refresh token and stores the new one.
     *
     * Concurrent callers are serialized through [refreshMutex]. On failure the error
     * is logged and returned to the caller; nothing else is changed here.
     *
     * Returns the new auth token on success.
     */
    suspend fun refreshTokenAndStore(): Result<String> {
        // Holding the lock across the network call means a second caller waits and then reads the
        // refresh token the first caller just saved, instead of spending the same token twice.
        refreshMutex.withLock {
            val refreshToken = refreshToken()
                ?: return Result.failure(UnauthorizedException("No refresh token stored"))

            val result = AuthClient.refreshToken(refreshToken)
            result.onSuccess { refreshed ->
                saveSession(
                    authToken = refreshed.token,
                    refreshToken = refreshed.refreshToken,
                    refreshTokenExpiration = refreshed.refreshTokenExpiration,
                )
            }.onFailure { error ->
                if (error is UnauthorizedException) {
                    // The stored session is left as it is on a 401; clearing it or logging out is
                    // up to whoever receives the failure result.
                    DevLog.event("refreshTokenAndStore: 401, refresh token itself invalid - forcing logout")
                } else {
                    DevLog.event("refreshTokenAndStore: failed: ${error.javaClass.simpleName}: ${error.message}")
                }
            }
            return result.map { it.token }
        }
    }

    /**
     * Runs [call] with the current token. On [UnauthorizedException], attempts one
     * token refresh and retries once. [call] receives the token string to use -
     * the fresh one after a successful refresh, otherwise the original.
     *
     * Returns the result of the final attempt, plus the token actually used (so a
     * caller making follow-up authenticated calls afterward can reuse it).
     */
    suspend fun <T> withAuthRetry(
        token: String,
        call: suspend (String) -> Result<T>,
    ): Pair<Result<T>, String> {
        val first = call(token)
        val error = first.exceptionOrNull()
        // Any non-401 outcome, success or another error, is returned as is with the original token
        // and no refresh is tried.
        if (error !is UnauthorizedException) return first to token

        DevLog.event("withAuthRetry: unauthorized, attempting token refresh")
        val refreshed = refreshTokenAndStore()
        // If the refresh fails, the first 401 result is returned rather than the refresh error, so
        // the caller still sees an UnauthorizedException.
        val newToken = refreshed.getOrNull() ?: return first to token

        // The call is retried exactly once; a second 401 here is returned without another refresh.
        val retried = call(newToken)
        DevLog.event("withAuthRetry: retry after refresh: $retried")
        return retried to newToken
    }

    /** Updates only the auth token, leaving the refresh token as it is. */
    fun updateAuthToken(authToken: String) {
        prefs.edit().putString(KEY_AUTH_TOKEN, authToken).apply()
    }

    /**
     * Only the auth token is checked; a stored refresh token alone does not count as logged in.
     */
    fun isLoggedIn(): Boolean = authToken() != null

    fun selectedZone(): String? = prefs.getString(KEY_SELECTED_ZONE, null)

    fun setSelectedZone(zone: String?) {
        // Passing null removes the key, so selectedZone() returns null again.
        prefs.edit().putString(KEY_SELECTED_ZONE, zone).apply()
    }

    /** Returns the saved theme mode, or -1 if not set yet. */
    fun themeMode(): Int = prefs.getInt(KEY_THEME_MODE, -1)

    fun setThemeMode(mode: Int) {
        prefs.edit().putInt(KEY_THEME_MODE, mode).apply()
    }

    fun multiExitEnabled(): Boolean = prefs.getBoolean(KEY_MULTI_EXIT, false)

    fun setMultiExitEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_MULTI_EXIT, enabled).apply()
    }

    /** Whether the user had an active tunnel the last time the app was running. */
    fun wasConnected(): Boolean = prefs.getBoolean(KEY_WAS_CONNECTED, false)

    fun setWasConnected(value: Boolean) {
        prefs.edit().putBoolean(KEY_WAS_CONNECTED, value).apply()
    }

    /** User preference for launching the app at startup. */
    fun autostartEnabled(): Boolean = prefs.getBoolean(KEY_AUTOSTART, false)

    fun setAutostartEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTOSTART, enabled).apply()
    }

    /** Whether we've already prompted the user to exempt the app from battery optimizations (one-time prompt). */
    fun batteryOptPrompted(): Boolean = prefs.getBoolean(KEY_BATTERY_OPT_PROMPTED, false)

    fun setBatteryOptPrompted() {
        prefs.edit().putBoolean(KEY_BATTERY_OPT_PROMPTED, true).apply()
    }

    fun realCountry(): String? = prefs.getString(KEY_REAL_COUNTRY, null)

    fun setRealCountry(country: String?) {
        prefs.edit().putString(KEY_REAL_COUNTRY, country).apply()
    }

    fun code(): String? = prefs.getString(KEY_CODE, null)

    fun setCode(code: String) {
        prefs.edit().putString(KEY_CODE, code).apply()
    }

    fun connectMode(): String? = prefs.getString(KEY_CONNECT_MODE, null)

    fun setConnectMode(value: String) {
        prefs.edit().putString(KEY_CONNECT_MODE, value).apply()
    }

    fun sitesListMode(): String? = prefs.getString(KEY_SITES_LIST_MODE, null)

    fun setSitesListMode(value: String) {
        prefs.edit().putString(KEY_SITES_LIST_MODE, value).apply()
    }

    /** The app language code ("en", "ru"), or null before one is chosen. */
    fun locale(): String? = prefs.getString(KEY_LOCALE, null)

    fun setLocale(code: String) {
        prefs.edit().putString(KEY_LOCALE, code).apply()
    }

    /**
     * The private key and application ID are removed along with the session, so the next login
     * uses a new key and a new application ID.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_PRIVATE_KEY)
            .remove(KEY_APPLICATION_ID)
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_REFRESH_EXPIRATION)
            .remove(KEY_SELECTED_ZONE)
            // themeMode, multiExit, autostart, batteryOptPrompted, connectMode, sitesListMode and
            // locale are kept; wasConnected is cleared.
            .remove(KEY_REAL_COUNTRY)
            .remove(KEY_CODE)
            .remove(KEY_WAS_CONNECTED)
            .apply()
    }
}
