package com.cynorio.parser

/**
 * A peer of a running tunnel as the engine reports it. [lastHandshakeEpochMillis] is 0 while the
 * peer has had no handshake.
 */
data class ActivePeer(
    val publicKey: String,
    val endpoint: String,
    val lastHandshakeEpochMillis: Long,
)
