package unnamed

import kotlinx.serialization.Serializable

/**
 * Body of GET and POST /api/sites: the whole site list.
 */
@Serializable
internal data class SitesResponse(val sites: List<SiteInfo>)
