/*
 * Saves the autostart setting through AuthStorage and returns that call's result.
 */
package app.soldedex.android

internal suspend fun storeAutostart(enabled: Boolean) = AuthStorage.setAutostartEnabled(enabled)
