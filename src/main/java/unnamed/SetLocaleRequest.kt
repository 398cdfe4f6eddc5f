/*
 * Serializable request body holding one locale string, encoded with kotlinx.serialization.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class SetLocaleRequest(val locale: String)
