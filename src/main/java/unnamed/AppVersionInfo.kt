package unnamed

import kotlinx.serialization.Serializable

/**
 * The latest app version for a platform, from /api/app-versions/latest.
 */
@Serializable
data class AppVersionInfo(val version: String)
