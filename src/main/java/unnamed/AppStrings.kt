/*
 * Holds each fixed label as a property and turns runtime values such as reasons, counts, return
 * codes and HTTP statuses into text through functions, so callers like ConnStatus.text() and
 * MercureClient pass raw values and get finished text back. Any class implementing it must supply
 * every member, so adding one here means adding it to each implementation before the code compiles
 * again.
 */
package unnamed

/**
 * Every user-facing text of the shared UI; EnStrings and RuStrings implement it and strings()
 * picks one by the current locale.
 */
interface AppStrings {
    val welcomeTitle: String
    val startUsing: String
    val loginWithCode: String
    val enterCodeTitle: String
    val loginButton: String
    val back: String
    val debug: String
    val checkingCode: String
    val creatingAccount: String
    val noServersAvailable: String
    /**
     * The reason is nullable here and in every other reason-taking function, so each
     * implementation has to produce readable text when no reason is known.
     */
    fun failedToStart(reason: String?): String
    fun failedToLogin(reason: String?): String
    val accessCodeTitle: String
    val accessCodeBody: String
    val copy: String
    val close: String
    val errorTitle: String
    val ok: String
    val messageTitle: String
    val cancel: String
    val deviceLimitTitle: String
    val deviceLimitMessage: String
    val deviceLimitConfirm: String
    fun failedToClaimSlot(reason: String?): String
    val logOut: String
    val myCode: String
    val devicesButton: String
    val sitesButton: String
    val settingsButton: String
    val exit: String
    /**
     * Takes the remaining whole seconds of the countdown to render as text.
     */
    fun autoReconnectCountdown(seconds: Int): String
    val updatingRoutes: String
    val myDevicesTitle: String
    val loading: String
    fun failedToLoadDevices(reason: String?): String
    val noDevices: String
    val noDeviceName: String
    val thisDeviceSuffix: String
    val notAuthorized: String
    val mySitesTitle: String
    fun failedToLoadSites(reason: String?): String
    val noSites: String
    val addSiteButton: String
    val deleteSite: String
    fun failedToAddSite(reason: String?): String
    val sitesModeLabel: String
    val sitesModeOnlyThese: String
    val sitesModeAllExceptThese: String
    val settingsTitle: String
    val autostartLabel: String
    val openSystemVpnSettings: String
    val systemVpnSettingsHint: String
    val profileTitle: String
    val batteryOptTitle: String
    val batteryOptBody: String
    val batteryOptContinue: String
    val batteryOptNotNow: String
    val networkSettingsButton: String
    val networkSettingsTitle: String
    val ipv6LeakProtectionLabel: String
    val enabledLabel: String
    val checkingLabel: String
    val disabledLabel: String
    val notConnectedLabel: String
    val activeServersLabel: String
    /**
     * Gets the label text and wraps it in a sentence; the lookup of the label happens in the
     * caller.
     */
    fun tariffLabel(label: String): String
    val tariffDetailsTitle: String
    fun tariffDetailType(type: String): String
    /**
     * Gets a Boolean and must turn both true and false into text.
     */
    fun tariffDetailActive(active: Boolean): String
    fun tariffDetailEndAt(endAt: String): String
    fun tariffDetailLockAt(lockAt: String): String
    fun updateAvailable(version: String): String
    val updateDownloading: String
    val updateVerifying: String
    val updateInstalling: String
    val updateInstalledRestart: String
    val upToDateLabel: String
    fun cannotUpdateReason(reason: String?): String
    val modeSmart: String
    val modeByList: String
    val modeFull: String
    val modeSmartDescription: String
    val modeByListDescription: String
    val modeFullDescription: String
    val modeSmartDetails: String
    val modeByListDetails: String
    val modeFullDetails: String
    fun yourCountryLabel(country: String): String
    /**
     * The three caption values are what ConnStatus.caption() returns; Connecting and
     * SearchingServer both use captionConnecting.
     */
    val captionDisconnected: String
    val captionConnecting: String
    val captionConnected: String
    /**
     * Gets both numbers so the text can show progress, for example attempt 2 of a max of 5.
     */
    fun connectAttemptSuffix(attempt: Int, max: Int): String
    fun apparentIpLabel(ip: String): String
    val statusDisconnected: String
    val statusConnecting: String
    /**
     * ConnStatus.text() passes the handle held by ConnStatus.Connected.
     */
    fun statusConnected(handle: Int): String
    val statusDisconnecting: String
    val statusSearchingServer: String
    val statusNoInternet: String
    /**
     * Gets the rc carried by ConnStatus.InterfaceFailed; statusVpnFailed gets the rc of VpnFailed
     * in the same way.
     */
    fun statusInterfaceFailed(rc: Int): String
    fun statusVpnFailed(rc: Int): String
    val cannotConnectServerNotResponding: String
    fun cannotConnectReason(reason: String?): String
    fun cannotDisconnectReason(reason: String?): String
    fun cannotStartServiceReason(reason: String?): String
    /**
     * MercureClient uses this text for a request timeout and cannotConnectToServer for an I/O
     * failure.
     */
    val serverNotResponding: String
    val cannotConnectToServer: String
    /**
     * Gets the raw HTTP status number, so a 503 response arrives here as 503.
     */
    fun serverError(code: Int): String
    val unparseableResponse: String
    val unexpectedError: String
    val trayShowHide: String
    val trayConnect: String
    val trayDisconnect: String
}
