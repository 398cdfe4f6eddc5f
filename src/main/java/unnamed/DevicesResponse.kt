package unnamed

import kotlinx.serialization.Serializable

/**
 * Private to this file, so only code here can use this wrapper.
 */
@Serializable
private data class DevicesResponse(
    val devices: List<DeviceInfo>
)
