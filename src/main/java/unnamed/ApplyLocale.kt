/*
 * Sends the selected locale's code to DevicesClient under the caller's token.
 */
package unnamed

internal suspend fun applyLocaleToDevices(token: String, locale: AppLocale) {
    DevicesClient.setLocale(token, locale.code)
}
