package com.cynorio.backend.service

/**
 * Holds what the VPN service calls back into the app.
 */
object RuntimeManager {
    /**
     * Volatile so the service sees a callback set from another thread. While it is null, the
     * service's events go to no one.
     */
    @Volatile
    var alwaysOnCallback: AlwaysOnCallback? = null
}
