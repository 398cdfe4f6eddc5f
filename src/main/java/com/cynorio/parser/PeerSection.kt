package com.cynorio.parser

/**
 * One `[Peer]` section of a quick config. [allowedIps] is kept as the
 * comma-separated text it is written as; [presharedKey] is written only when not null.
 */
data class PeerSection(
    val publicKey: String,
    val allowedIps: String,
    val endpoint: String,
    val presharedKey: String? = null,
)
