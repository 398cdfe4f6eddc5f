/*
 * Serializable request body carrying a device's new name, which may be null.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class RenameDeviceRequest (
    val name: String?
)
