package com.cynorio.backend

import com.cynorio.parser.PeerSection

/**
 * Sends the traffic for [hostnames] through [peer] (see [SiteRouter]).
 */
data class SiteExit(
    val hostnames: List<String>,
    val peer: PeerSection,
)
