package unnamed

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One push event: its [type] ("message", "add", "remove") and its payload, if any.
 */
@Serializable
data class MercureEvent(
    val type: String,
    val data: JsonElement? = null,
)
