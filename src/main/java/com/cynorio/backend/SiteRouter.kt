/*
 * Builds the peer list: the base peer first, then a copy of each override peer, limited to host
 * routes for its hostnames' known addresses.
 */
package com.cynorio.backend

import com.cynorio.parser.PeerSection

object SiteRouter {
    fun buildPeers(
        basePeer: PeerSection,
        overrides: List<SiteExit>,
        pool: SiteIpPool,
    ): List<PeerSection> {
        val overridePeers = overrides.mapNotNull { override ->
            val cidrs = override.hostnames
                .flatMap { pool.knownIps(it) }
                .distinct()
                .map { if (':' in it) "$it/128" else "$it/32" }
            // Overrides without known addresses are dropped.
            if (cidrs.isEmpty()) null
            else override.peer.copy(allowedIps = cidrs.joinToString(","))
        }
        return listOf(basePeer) + overridePeers
    }
}
