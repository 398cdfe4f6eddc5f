/*
 * Holds a zone name and its range strings, serialized as "ZoneRanges".
 */
package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ZoneRanges")
data class ZoneRanges(
    val zone: String,
    val ranges: List<String>
)
