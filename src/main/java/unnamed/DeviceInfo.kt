/*
 * Serializable record for one device, where name may be absent and then defaults to null.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val id: String,
    val deviceId: String,
    val name: String? = null,
    val createdAt: String,
    val isCurrent: Boolean
)
