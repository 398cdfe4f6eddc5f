/*
 * Sealed set of connection states, where only Connected, InterfaceFailed and VpnFailed carry a
 * value and the other states are single shared objects.
 */
package unnamed

sealed class ConnStatus {
    object Disconnected : ConnStatus()

    object SearchingServer : ConnStatus()

    object NoInternet : ConnStatus()

    object Connecting : ConnStatus()

    data class Connected(val handle: Int) : ConnStatus()

    object Disconnecting : ConnStatus()

    data class InterfaceFailed(val rc: Int) : ConnStatus()

    data class VpnFailed(val rc: Int) : ConnStatus()
}
