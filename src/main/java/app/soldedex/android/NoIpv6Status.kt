package app.soldedex.android

/**
 * Always -1: no IPv6 status is known, so the network page shows its not-connected label.
 */
internal suspend fun noIpv6Status(): Int = -1
