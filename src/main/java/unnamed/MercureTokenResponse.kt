package unnamed

import kotlinx.serialization.Serializable

/**
 * Mercure connection details: the Mercure URL, the token and the topics
 * that come with it.
 */
@Serializable
data class MercureTokenResponse(
    val mercureUrl: String,
    val token: String,
    val topics: List<String>,
)
