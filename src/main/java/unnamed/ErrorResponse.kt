/*
 * A serializable wrapper whose single error string maps to the JSON key error.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorResponse(val error: String)
