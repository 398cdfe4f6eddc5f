package unnamed

import kotlinx.serialization.Serializable

/**
 * Body of POST /api/sites: the domains to add.
 */
@Serializable
internal data class AddSitesRequest(val domains: List<String>)
