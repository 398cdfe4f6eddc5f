/*
 * Serializable pair of IP and country code; a missing field decodes as null.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class MeIpResponse(
    val ip: String? = null,
    val countryCode: String? = null
)
