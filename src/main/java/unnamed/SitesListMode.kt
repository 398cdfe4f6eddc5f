package unnamed

/**
 * How the By list mode uses the user's sites: only they go through the VPN, or all but them.
 */
enum class SitesListMode { OnlyThese, AllExceptThese }
