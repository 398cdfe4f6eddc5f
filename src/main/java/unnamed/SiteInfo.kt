package unnamed

import kotlinx.serialization.Serializable

/**
 * One entry of the user's site list.
 */
@Serializable
data class SiteInfo(
    val id: String,
    val domain: String,
)
