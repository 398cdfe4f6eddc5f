package app.soldedex.android

import com.cynorio.backend.state.BackendStatus
import kotlinx.coroutines.flow.first

/**
 * Never returns false; it suspends indefinitely if Connected is never emitted, so callers need a
 * timeout.
 */
suspend fun monitorHealthReplacementHealthy(app: VpnApplication): Boolean {
        // Suspends until the backend reports a connected status.
        app.backend.status.first { it is BackendStatus.Connected }
        return true
    }
