/*
 * Holds a zone name with its list of range strings, serializable through kotlinx.serialization.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class CountryRangesResponse(
    val zone: String,
    val ranges: List<String>,
)
