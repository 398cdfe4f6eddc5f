package com.cynorio.backend

/**
 * A tunnel as the app describes it to the [Backend]; the backend reports each state change
 * through [updateState].
 */
interface Tunnel {
    /**
     * The key in BackendStatus.activeTunnels and in the backend's maps. Starting another tunnel
     * with the same id replaces this one.
     */
    val id: Int
    val name: String
    val isMetered: Boolean
    /**
     * When false, PreUp, PostUp, PreDown and PostDown commands are all skipped.
     */
    val scriptsEnabled: Boolean
    val ipStrategy: IpStrategy
    val features: Set<Feature>

    /**
     * Called from the backend's coroutines. Down is reported after the tunnel has left the status.
     */
    fun updateState(state: State)

    sealed class State {
        data object Down : State()
        data object Starting : State()
        data object Stopping : State()

        /** The interface is up; the subclass tells whether a peer has a recent handshake. */
        sealed class Up : State() {
            data object Healthy : Up()
            data object HandshakeFailure : Up()
        }
    }

    /** Which address families the peers' endpoints may use. */
    enum class IpStrategy { Ipv4Only, Ipv4AndIpv6 }

    sealed class Feature {
        /**
         * Re-resolves the peers' endpoints while the handshake fails ([failureRecovery]) and tries
         * their IPv6 addresses where the network has IPv6 ([ipv6EndpointRecovery]).
         */
        data class Recovery(
            val failureRecovery: Boolean,
            val ipv6EndpointRecovery: Boolean,
        ) : Feature()
    }
}
