/*
 * Serializable wrapper that maps a top-level "servers" field to ServerInfo entries.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class ServersResponse(val servers: List<ServerInfo>)
