/*
 * Kotlinx-serializable response; an absent bypass decodes to null, while absent zones decode to an
 * empty list.
 */
package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BypassRangesResponse")
data class BypassRangesResponse(
    val bypass: List<String>? = null,
    val zones: List<ZoneRanges> = emptyList(),
)
