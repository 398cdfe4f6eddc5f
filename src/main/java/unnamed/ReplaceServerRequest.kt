/*
 * Serializable payload pairing a zone with a reason for kotlinx.serialization.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class ReplaceServerRequest(val zone: String, val reason: String)
