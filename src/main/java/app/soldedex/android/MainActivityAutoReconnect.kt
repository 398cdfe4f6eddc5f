/*
 * Shows a 3-2-1 countdown, then reconnects a logged-in user whose tunnel was previously connected.
 */
package app.soldedex.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend fun MainActivity.countDownAndReconnect(autoReconnectCountdown: MutableState<Int?>) {
    if (!isLoggedIn || !AuthStorage.wasConnected() || tunnelActive) return
    for (i in 3 downTo 1) { autoReconnectCountdown.value = i; delay(1.seconds) }
    autoReconnectCountdown.value = null
    // The busy flag keeps a second concurrent connect from starting.
    if (!busy) { busy = true; connectFlow() }
}
