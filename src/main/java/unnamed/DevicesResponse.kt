package unnamed

import kotlinx.serialization.Serializable

/**
 * The envelope of GET /api/devices; internal, so DevicesClient can unwrap it.
 */
@Serializable
internal data class DevicesResponse(
    val devices: List<DeviceInfo>
)
