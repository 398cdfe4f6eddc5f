package com.cynorio.backend.state

import java.net.InetAddress

/**
 * The addresses that a resolution found for each peer's endpoint host, keyed by the peer's public
 * key; a failed lookup is kept as its failure.
 */
data class BootstrapResolution(
    val peerKeyResults: Map<String, Result<List<InetAddress>>>,
)
