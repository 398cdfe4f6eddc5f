package com.cynorio.backend.features

import com.cynorio.backend.Tunnel
import com.cynorio.parser.ActiveConfig
import kotlinx.coroutines.delay

/**
 * Polls the engine through [host] and reports [Tunnel.State.Up.Healthy] while a peer has a recent
 * handshake, [Tunnel.State.Up.HandshakeFailure] otherwise.
 */
internal class ActiveConfigMonitor(
    private val host: Host,
    private val onState: (Tunnel.State) -> Unit,
) {
    interface Host {
        suspend fun getActiveConfig(): ActiveConfig?
        fun updateActiveConfig(config: ActiveConfig)
    }

    /** Runs until cancelled. */
    suspend fun run() {
        while (true) {
            // Waits before the first poll, so the first Up report comes at least 1 s after the
            // start.
            delay(POLL_INTERVAL_MS)
            // A null config skips this round and leaves the last reported state as it is.
            val config = host.getActiveConfig() ?: continue
            host.updateActiveConfig(config)
            val now = System.currentTimeMillis()
            // 0 means no handshake yet. Example: a handshake 120 s ago counts as recent and one
            // 181 s ago does not; with no recent peer the state is HandshakeFailure.
            val recent = config.peers.any {
                it.lastHandshakeEpochMillis != 0L && now - it.lastHandshakeEpochMillis < HANDSHAKE_MAX_AGE_MS
            }
            onState(if (recent) Tunnel.State.Up.Healthy else Tunnel.State.Up.HandshakeFailure)
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 1_000L

        /** WireGuard drops a session this long after its handshake. */
        const val HANDSHAKE_MAX_AGE_MS = 180_000L
    }
}
