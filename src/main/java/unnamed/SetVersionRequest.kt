/*
 * Serializable request body that pairs an app version string with a platform string.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class SetVersionRequest(val appVersion: String, val platform: String)
