/*
 * Waits at most 20 seconds for disconnect, then clears tunnelActive and busy even if it timed out.
 */
package app.soldedex.android

import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

internal suspend inline fun MainActivity.timeoutDisconnect() {
    withTimeoutOrNull(20.seconds) {
        TunnelController.disconnect(app())
    }
    tunnelActive = false
    busy = false
}
