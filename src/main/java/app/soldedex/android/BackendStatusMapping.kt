package app.soldedex.android

import com.cynorio.backend.Tunnel
import com.cynorio.backend.state.BackendStatus
import com.cynorio.parser.crypto.Key

import unnamed.ConnStatus
import unnamed.DebugSnapshot

/** Map the backend state to what the UI should show. */
internal fun mapConnStatus(status: BackendStatus, tunnelActive: Boolean, connecting: Boolean, hasNetwork: Boolean): ConnStatus {
    // When the tunnel is off or not wanted, only an in-progress connect shows as Connecting or
    // NoInternet.
    if (!tunnelActive || !TunnelController.shouldBeConnected) return if (connecting) {
        if (hasNetwork) ConnStatus.Connecting else ConnStatus.NoInternet
    } else ConnStatus.Disconnected
    // Only the tunnel at TUNNEL_ID is read; if it is absent, transportState is null.
    val transportState = status.activeTunnels[TunnelController.TUNNEL_ID]?.transportState
    // Without a network, a tunnel that is not up and healthy shows as no internet.
    if (!hasNetwork && (transportState == null || transportState == Tunnel.State.Down || transportState is Tunnel.State.Up.HandshakeFailure || transportState == Tunnel.State.Starting)
    ) return ConnStatus.NoInternet
    // A tunnel that is down or missing while wanted still reads as Connecting.
    return when (transportState) {
        is Tunnel.State.Up.Healthy -> ConnStatus.Connected(1)
        is Tunnel.State.Up.HandshakeFailure -> ConnStatus.SearchingServer
        Tunnel.State.Starting -> ConnStatus.Connecting
        Tunnel.State.Stopping -> ConnStatus.Disconnecting
        Tunnel.State.Down, null -> ConnStatus.Connecting
    }
}

/**
 * Token values are reduced to whether they are present, so the snapshot holds neither token.
 */
internal fun buildDebugSnapshot(status: BackendStatus, deviceId: String, applicationId: String): DebugSnapshot {
    // Uses the same TUNNEL_ID tunnel that mapConnStatus reads.
    val tunnel = status.activeTunnels[TunnelController.TUNNEL_ID]
    // Derives the public key from the stored private key, so the snapshot never holds the private
    // key.
    val publicKey = Key.generatePublicKey(AuthStorage.privateKey()).toBase64()
    // The arguments are positional, so their order must match DebugSnapshot's parameters.
    return DebugSnapshot(
        deviceId,
        applicationId,
        publicKey,
        AuthStorage.authToken() != null,
        if (AuthStorage.refreshToken() != null) "present" else "none",
        AuthStorage.realCountry(),
        tunnel?.interfaceName ?: "(none)",
        "1",
        false,
        false,
        "unknown",
        TunnelController.servers,
        emptyList(),
    )
}
