/*
 * Returns the autostart setting stored in AuthStorage, unchanged.
 */
package app.soldedex.android

internal suspend fun readAutostart() = AuthStorage.autostartEnabled()
