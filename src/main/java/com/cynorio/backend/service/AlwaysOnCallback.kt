package com.cynorio.backend.service

/**
 * Told when the system starts or stops the VPN service rather than the app.
 */
interface AlwaysOnCallback {
    /** The system started the service for always-on VPN. */
    fun alwaysOnTriggered()

    /** The system restarted the service after its process was killed. */
    fun onStickyRestart()

    /** The user or another VPN app took the VPN away. */
    fun onVpnRevoked()
}
