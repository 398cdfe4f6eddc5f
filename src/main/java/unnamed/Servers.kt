package unnamed

import com.cynorio.parser.Config
import com.cynorio.parser.InterfaceSection
import com.cynorio.parser.PeerSection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Placeholder AllowedIPs for secondary peers in a multi-peer (geo-routed) config.
 * Only the default peer (listed first) carries a packet-forwarding route (0.0.0.0/0).
 * All secondary peers use this inert address so they do not conflict with the
 * default peer's 0.0.0.0/0 route.
 */
const val INERT_ALLOWED_IPS = "0.0.0.0/32"

/**
 * Converts [ServerInfo] to a WireGuard config INI text with all AmneziaWG anti-DPI
 * parameters populated from the server entry and the device's own private key.
 *
 * @param privateKey  Base64 WireGuard private key of this device.
 * @param excludedApplicationId  Optional package name added to ExcludedApplications
 *   (e.g. "com.vkontakte.android"). Prevents WireGuard from routing that app's
 *   traffic through the tunnel.
 */
suspend fun ServerInfo.toConfigText(privateKey: String, excludedApplicationId: String? = null): String {
    // The host is resolved once, here, so the config carries an address literal whenever
    // resolution succeeds.
    val resolvedEndpoint = resolveEndpoint(endpoint)
    val peer = PeerSection(
        publicKey = publicKey,
        allowedIps = "0.0.0.0/0" + if (ipv6 != null) ", ::/0" else "",
        endpoint = resolvedEndpoint,
        presharedKey = presharedKey,
    )
    val iface = InterfaceSection(
        privateKey = privateKey,
        address = "$ip/32" + if (ipv6 != null) ", $ipv6/128" else "",
        dns = dns,
        mtu = mtu,
        jc = jc, jmin = jmin, jmax = jmax,
        s1 = s1, s2 = s2, s3 = s3, s4 = s4,
        h1 = h1, h2 = h2, h3 = h3, h4 = h4,
        excludedApplications = excludedApplicationId?.let { listOf(it) },
    )
    return Config(iface, listOf(peer)).asQuickString()
}

/**
 * Tests the top seven bits for fc00::/7. For example, fd12:: has first byte 0xFD, and 0xFD and
 * 0xFE gives 0xFC, so it counts as unique-local.
 */
private fun Inet6Address.isUniqueLocalAddress(): Boolean =
    (address[0].toInt() and 0xFE) == 0xFC

/**
 * Probes real system interfaces for a routable IPv6 address.
 *
 * Only interfaces that are up and not loopback are considered; loopback,
 * link-local, site-local and Unique Local Addresses (`fc00::/7`) are not
 * treated as routable. Returns false if the interfaces cannot be enumerated.
 */
fun systemHasRoutableIpv6(): Boolean = try {
    // Only addresses on interfaces that are up and not loopback are considered. Any exception
    // during enumeration makes the result false.
    NetworkInterface.getNetworkInterfaces().asSequence()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.asSequence() }
        .filterIsInstance<Inet6Address>()
        .any { addr ->
            !addr.isLoopbackAddress &&
                !addr.isLinkLocalAddress &&
                !addr.isSiteLocalAddress &&
                !addr.isUniqueLocalAddress()
        }
} catch (_: Exception) {
    false
}

/**
 * Formats [address] as a bracketed authority (`[addr]` if it contains a colon,
 * i.e. an IPv6 literal, unchanged otherwise) and appends [port] if provided.
 */
private fun formatHostPort(address: String, port: String?): String {
    // Brackets keep the port separator unambiguous: "::1" with port 51820 becomes "[::1]:51820".
    val formatted = if (address.contains(":")) "[$address]" else address
    return if (port != null) "$formatted:$port" else formatted
}

/**
 * Splits [endpoint] into host and port at the first colon, resolves the host
 * (preferring an IPv4 address) and formats the result with [formatHostPort].
 *
 * On resolution failure the host is left unchanged.
 */
private fun resolveEndpoint(endpoint: String): String {
    // Splits at the first colon only. "vpn.example.org:51820" gives host "vpn.example.org" and
    // port "51820". With no colon the port is null.
    val parts = endpoint.split(":", limit = 2)
    val host = parts.getOrNull(0) ?: return endpoint
    val port = parts.getOrNull(1)

    val resolved = try {
        val addrs = InetAddress.getAllByName(host)
        // Prefer IPv4 for AmneziaWG compatibility
        val addr = addrs.find { it is Inet4Address } ?: addrs.first()
        addr.hostAddress
    } catch (e: Exception) {
        // On failure the hostname stays in the config unchanged, so the tunnel can still resolve
        // it later.
        netLog.e("toConfigText: failed to resolve endpoint host '$host': ${e.message}")
        host
    }

    return formatHostPort(resolved, port)
}

/**
 * Resolves [endpoint]'s host for display in the server list and drops the
 * trailing `:port` part. Uses [resolveEndpoint] for the actual resolution
 * rather than reimplementing it.
 */
fun resolveEndpointForDisplay(endpoint: String): String =
    resolveEndpoint(endpoint).substringBeforeLast(":")

/**
 * Builds a single WireGuard config text that contains the first server as the
 * default peer (0.0.0.0/0) and every further server whose zone has ranges in
 * [zoneRanges] as an endpoint-only peer (no packet-forwarding route).
 * Returns the config text together with the servers included in it.
 */
suspend fun buildMultiExitConfigText(
    servers: List<ServerInfo>,
    zoneRanges: Map<String, List<String>>,
    privateKey: String,
    excludedApplicationId: String? = null,
): Pair<String, List<ServerInfo>> {
    // An empty list throws IllegalArgumentException.
    require(servers.isNotEmpty()) { "buildMultiExitConfigText: no servers" }
    val primary = servers.first()

    // Every interface field, including the anti-DPI parameters, comes from the primary server;
    // those of later servers are ignored.
    val iface = InterfaceSection(
        privateKey = privateKey,
        address = "${primary.ip}/32" +
            if (primary.ipv6 != null) ", ${primary.ipv6}/128" else "",
        dns = primary.dns,
        mtu = primary.mtu,
        jc = primary.jc, jmin = primary.jmin, jmax = primary.jmax,
        s1 = primary.s1, s2 = primary.s2, s3 = primary.s3, s4 = primary.s4,
        h1 = primary.h1, h2 = primary.h2, h3 = primary.h3, h4 = primary.h4,
        excludedApplications = excludedApplicationId?.let { listOf(it) },
    )

    val included = mutableListOf<ServerInfo>()
    // The primary goes in first so that included lists servers in the same order as peers.
    included.add(primary)
    val peers = mutableListOf<PeerSection>()

    // Primary = default peer (captures 0.0.0.0/0)
    peers.add(PeerSection(
        publicKey = primary.publicKey,
        allowedIps = "0.0.0.0/0" + if (primary.ipv6 != null) ", ::/0" else "",
        endpoint = resolveEndpoint(primary.endpoint),
        presharedKey = primary.presharedKey,
    ))

    // Other servers = known endpoints only, no packet route
    for (s in servers.drop(1)) {
        val ranges = zoneRanges[s.zone]
        // Servers whose zone is missing from zoneRanges or maps to an empty list are left out. The
        // result can then be the primary alone.
        if (!ranges.isNullOrEmpty()) {
            included.add(s)
            peers.add(PeerSection(
                publicKey = s.publicKey,
                allowedIps = INERT_ALLOWED_IPS,
                endpoint = resolveEndpoint(s.endpoint),
                presharedKey = s.presharedKey,
            ))
        }
        // No zone ranges = skip
    }

    val configText = Config(iface, peers).asQuickString()
    return configText to included
}
