package unnamed

/**
 * Each entry is one sub-page of the settings dialog.
 */
enum class SettingsPage { NETWORK }
