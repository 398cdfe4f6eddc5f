/*
 * Resolves hostnames to address strings on the IO dispatcher and keeps a growing set of addresses
 * per hostname. `knownIps` reads that set without a lookup, so it only has entries after `resolve`
 * has run for that hostname.
 */
package com.cynorio.backend

import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SiteIpPool {
    private val ipsByHostname = mutableMapOf<String, MutableSet<String>>()

    /**
     * A hostname that was never resolved gives an empty set.
     */
    fun knownIps(hostname: String): Set<String> =
        ipsByHostname[hostname] ?: emptySet()

    suspend fun resolve(hostname: String): Set<String> {
        val resolved = try {
            withContext(Dispatchers.IO) {
                InetAddress.getAllByName(hostname)
                    .map { it.hostAddress }
                    .toSet()
            }
        } catch (_: UnknownHostException) {
            // An unknown host adds no addresses.
            emptySet()
        }
        // Addresses accumulate across lookups; a failed lookup keeps the ones already known.
        val accumulated = ipsByHostname.getOrPut(hostname) { mutableSetOf() }
        accumulated.addAll(resolved)
        return accumulated
    }

    /**
     * Hostnames are resolved one after another.
     */
    suspend fun resolveAll(hostnames: Collection<String>): Map<String, Set<String>> =
        hostnames.associateWith { resolve(it) }
}
