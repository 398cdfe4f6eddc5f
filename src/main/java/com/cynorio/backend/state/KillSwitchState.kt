package com.cynorio.backend.state

import com.cynorio.backend.model.KillSwitchConfig

/**
 * Current kill switch configuration.
 */
data class KillSwitchState(
    val enabled: Boolean = false,
    val config: KillSwitchConfig? = null,
    val primaryTunnel: Long? = null,
)
