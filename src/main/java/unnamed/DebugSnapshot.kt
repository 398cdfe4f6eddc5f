/*
 * Gathers device identity, token state, tunnel and IPv6 status, server list and peer rows into one
 * value.
 */
package unnamed

/**
 * As a data class, two snapshots are equal only when every field matches, and copy() can change
 * single fields.
 */
data class DebugSnapshot(
    val deviceId: String,
    val applicationId: String,
    val clientPublicKeyBase64: String,
    val hasToken: Boolean,
    val refreshTokenStatus: String,
    val realCountry: String?,
    val interfaceName: String,
    val tunnelHandleLabel: String,
    val wasConnected: Boolean,
    val systemHasIpv6: Boolean,
    val ipv6RoutingStatus: String,
    val servers: List<ServerInfo>,
    val activePeerRows: List<Pair<String, String>>,
)
