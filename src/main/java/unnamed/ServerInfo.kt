package unnamed

import kotlinx.serialization.Serializable

/**
 * One server of GET /api/servers. [endpoint] is "host:port"; [ipv6] and
 * [presharedKey] may be absent. The interface fields have the types
 * InterfaceSection takes.
 */
@Serializable
data class ServerInfo(
    val id: String,
    val zone: String,
    val endpoint: String,
    val ip: String,
    val ipv6: String? = null,
    val publicKey: String,
    val presharedKey: String? = null,
    val dns: String,
    val mtu: Int,
    val jc: Int,
    val jmin: Int,
    val jmax: Int,
    val s1: Int,
    val s2: Int,
    val s3: Int,
    val s4: Int,
    val h1: String,
    val h2: String,
    val h3: String,
    val h4: String,
)
