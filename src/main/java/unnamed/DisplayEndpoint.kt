/*
 * Suspending wrapper that returns what resolveEndpointForDisplay gives for an endpoint.
 */
package unnamed

internal suspend fun displayEndpoint(endpoint: String): String = resolveEndpointForDisplay(endpoint)
