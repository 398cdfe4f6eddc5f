package app.soldedex.android

import kotlinx.coroutines.flow.first

/**
 * Never returns false; it suspends indefinitely if a healthy tunnel 1 is never reported, so callers
 * need a timeout.
 */
suspend fun monitorHealthReplacementHealthy(app: VpnApplication): Boolean {
        // Suspends until the backend reports tunnel 1 healthy.
        app.backend.status.first { isReplacementHealthy(it) }
        return true
    }
