package unnamed

/**
 * Sends the locale code, not the AppLocale itself, to the devices service under the given token.
 */
internal suspend fun applyLocaleToDevices(token: String, otherLocale: AppLocale) {
    val devicesClient = DevicesClient
    devicesClient.setLocale(token, otherLocale.code)
}
