/*
 * Supplies the English text for the AppStrings contract. Fixed labels are plain vals, and messages
 * that depend on a caller's value are functions that build the text with string templates. Callers
 * reach the text through the AppStrings type. Being an object with only immutable members, it has
 * no state to share or reset, and its members can be read in any order.
 */
package unnamed

/**
 * A Kotlin object has a single instance, referenced directly as EnStrings wherever an AppStrings
 * value is expected.
 */
object EnStrings : AppStrings {

    override val welcomeTitle = "Your connection is private."
    override val startUsing = "Get started"
    override val loginWithCode = "Log in with a code"
    override val enterCodeTitle = "Enter code"
    override val loginButton = "Log in"
    override val back = "Back"
    override val debug = "Debug"
    override val checkingCode = "Checking code..."
    override val creatingAccount = "Creating account..."
    override val noServersAvailable = "No servers available"
    /**
     * The reason goes in through a string template, so a null reason prints as the word null:
     * failedToStart(null) gives "Failed to start: null".
     */
    override fun failedToStart(reason: String?) = "Failed to start: $reason"
    override fun failedToLogin(reason: String?) = "Failed to log in: $reason"

    override val accessCodeTitle = "Your access code"
    /**
     * One single-line literal; the arrow and the dash are literal Unicode characters, not escapes.
     */
    override val accessCodeBody =
        "This is the only way to log in from another device or recover access after reinstalling. It's saved on this device (Settings → My code), but it's worth saving it somewhere else too — take a photo or copy it now."
    override val copy = "Copy"
    override val close = "Close"
    override val errorTitle = "Error"
    override val ok = "OK"
    override val messageTitle = "Message"

    override val cancel = "Cancel"
    override val deviceLimitTitle = "Device limit reached"
    override val deviceLimitMessage =
        "Your plan doesn't have a free device slot, and this device isn't currently active. Leave only this device connected?"
    override val deviceLimitConfirm = "Use only this device"
    /**
     * Same prefix-plus-reason pattern as failedToStart: a reason of "timeout" yields "Couldn't
     * free up a device slot: timeout".
     */
    override fun failedToClaimSlot(reason: String?) = "Couldn't free up a device slot: $reason"

    override val logOut = "Log out"
    override val myCode = "My code"
    override val devicesButton = "Devices"
    override val sitesButton = "Sites"
    override val settingsButton = "Settings"
    override val exit = "Exit"
    /**
     * The count is inserted as given, with no plural handling: autoReconnectCountdown(3) gives
     * "Reconnecting automatically in 3...".
     */
    override fun autoReconnectCountdown(seconds: Int) = "Reconnecting automatically in $seconds..."

    override val updatingRoutes = "Updating routes — please wait"

    override val myDevicesTitle = "My devices"
    override val loading = "Loading..."
    /**
     * Produces the same text as failedToLoadSites, so both lists show "Failed to load: " followed
     * by the reason.
     */
    override fun failedToLoadDevices(reason: String?) = "Failed to load: $reason"
    override val noDevices = "No devices"
    override val noDeviceName = "No name"
    /**
     * Starts with a space so it can be appended straight after a device name: "Phone" plus this
     * suffix reads "Phone (this one)".
     */
    override val thisDeviceSuffix = " (this one)"
    override val notAuthorized = "Not authorized"

    override val mySitesTitle = "My sites"
    override fun failedToLoadSites(reason: String?) = "Failed to load: $reason"
    override val noSites = "No sites"
    override val addSiteButton = "Add"
    override val deleteSite = "Delete"
    override fun failedToAddSite(reason: String?) = "Failed to add: $reason"
    override val sitesModeLabel = "Mode"
    /**
     * The two sitesMode labels are paired: the first covers the only-these case and the second the
     * all-except-these case, as their property names state.
     */
    override val sitesModeOnlyThese = "Whitelist"
    override val sitesModeAllExceptThese = "Blacklist"

    override val settingsTitle = "Settings"
    override val autostartLabel = "Launch on startup"
    override val openSystemVpnSettings = "Open system VPN settings"
    /**
     * The curly quotes are literal characters inside the Kotlin string, not escapes.
     */
    override val systemVpnSettingsHint =
        "There: “Always-on VPN” keeps the tunnel started automatically, and its own “Block connections without VPN” switch blocks all traffic whenever the tunnel is down."
    override val profileTitle = "Profile"
    override val batteryOptTitle = "Allow background activity"
    /**
     * The \n\n escape puts a blank line between the two paragraphs of this message.
     */
    override val batteryOptBody =
        "To keep the VPN connected while the screen is off or after a restart, allow Nimbra to run without battery restrictions.\n\nOn the next screen, choose “No restrictions”."
    override val batteryOptContinue = "Continue"
    override val batteryOptNotNow = "Not now"
    override val networkSettingsButton = "Network"
    override val networkSettingsTitle = "Network settings"
    override val ipv6LeakProtectionLabel = "IPv6 leak protection"
    override val enabledLabel = "Enabled"
    override val checkingLabel = "Checking…"
    override val disabledLabel = "Not active"
    override val notConnectedLabel = "Not connected"
    override val activeServersLabel = "VPN servers in use"
    /**
     * The label is inserted verbatim: tariffLabel("Pro") gives "Plan: Pro".
     */
    override fun tariffLabel(label: String) = "Plan: $label"
    override val tariffDetailsTitle = "Plan details"
    override fun tariffDetailType(type: String) = "Type: $type"
    /**
     * The Boolean is mapped to words here: true gives "Active: yes" and false gives "Active: no".
     */
    override fun tariffDetailActive(active: Boolean) = "Active: ${if (active) "yes" else "no"}"
    /**
     * The date text is used exactly as passed, with no parsing or formatting in this function; the
     * same holds for tariffDetailLockAt.
     */
    override fun tariffDetailEndAt(endAt: String) = "Ends: $endAt"
    override fun tariffDetailLockAt(lockAt: String) = "Locks: $lockAt"
    /**
     * The version string is used as passed: "2.1" gives "Update available: 2.1".
     */
    override fun updateAvailable(version: String) = "Update available: $version"
    override val updateDownloading = "Downloading update…"
    override val updateVerifying = "Verifying…"
    override val updateInstalling = "Installing…"
    override val updateInstalledRestart = "Updated — tap to restart"
    override val upToDateLabel = "You're on the latest version"
    override fun cannotUpdateReason(reason: String?) = "Couldn't update: $reason"

    override val modeSmart = "Smart"
    override val modeByList = "By list"
    override val modeFull = "Full"
    /**
     * This short description pairs with modeSmartDetails, which gives the longer explanation of
     * the same mode.
     */
    override val modeSmartDescription =
        "Smart mode. Every site is handled by our internal algorithms, in the best way possible."
    override val modeByListDescription =
        "Whitelist: only those sites use VPN. Blacklist: all except them."
    override val modeFullDescription = "All traffic goes through VPN, no exceptions."

    override val modeSmartDetails =
        "Smart mode of the service — every site is handled by our internal algorithms, each one connected in the best way possible for it."
    override val modeByListDetails =
        "You pick the sites yourself, in the Sites section, then choose Whitelist or Blacklist. Whitelist: only those sites use VPN, everything else goes direct. Blacklist: everything EXCEPT those sites uses VPN — they go direct, everything else is tunneled."
    override val modeFullDetails =
        "All device traffic goes through VPN, no exceptions. Maximum protection, but can be slower."

    override fun yourCountryLabel(country: String) = "Your country: $country"

    override val captionDisconnected = "Tap to connect."
    override val captionConnecting = "Establishing your tunnel…"
    override val captionConnected = "Connection established."
    /**
     * Both numbers come from the caller: connectAttemptSuffix(2, 5) gives "(attempt 2 of 5)".
     */
    override fun connectAttemptSuffix(attempt: Int, max: Int) = "(attempt $attempt of $max)"
    override fun apparentIpLabel(ip: String) = "Your IP: $ip"

    override val statusDisconnected = "Disconnected"
    override val statusConnecting = "Connecting..."
    override fun statusConnected(handle: Int) = "Connected"
    override val statusDisconnecting = "Disconnecting..."
    override val statusSearchingServer = "Looking for server..."
    override val statusNoInternet = "Looking for internet..."
    /**
     * The return code is shown raw: statusInterfaceFailed(-1) gives "Failed to create interface
     * (rc=-1)".
     */
    override fun statusInterfaceFailed(rc: Int) = "Failed to create interface (rc=$rc)"
    override fun statusVpnFailed(rc: Int) = "Failed to start VPN (rc=$rc)"

    override val cannotConnectServerNotResponding = "Failed to connect: server not responding"
    override fun cannotConnectReason(reason: String?) = "Failed to connect: $reason"
    override fun cannotDisconnectReason(reason: String?) = "Failed to disconnect: $reason"
    override fun cannotStartServiceReason(reason: String?) = "Couldn't start the VPN service: $reason"
    override val serverNotResponding = "Server is not responding"
    override val cannotConnectToServer = "Could not connect to the server"
    /**
     * The numeric code is wrapped in parentheses: serverError(502) gives "Server error (502)".
     */
    override fun serverError(code: Int) = "Server error ($code)"
    override val unparseableResponse = "Invalid server response"
    override val unexpectedError = "Unexpected error"

    /**
     * Tray labels are short single words or pairs, unlike the longer status strings above.
     */
    override val trayShowHide = "Show/Hide"
    override val trayConnect = "Connect"
    override val trayDisconnect = "Disconnect"
}
