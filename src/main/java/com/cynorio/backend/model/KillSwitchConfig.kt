package com.cynorio.backend.model

/**
 * Kill switch settings, held by [com.cynorio.backend.state.KillSwitchState].
 */
class KillSwitchConfig
