package com.cynorio.backend.model

import com.cynorio.parser.Config

/**
 * How the backend runs a tunnel.
 */
sealed class BackendMode {
    /** Through the system VPN service, with [config]. */
    data class Vpn(val config: Config) : BackendMode()
}
