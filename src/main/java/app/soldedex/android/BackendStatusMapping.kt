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
    // Only the tunnel at key 1 is read; if it is absent, ts is null.
    val ts = status.activeTunnels[1]?.transportState
    // Without a network, a tunnel that is not up and healthy shows as no internet.
    if (!hasNetwork && (ts == null || ts == Tunnel.State.Down || ts is Tunnel.State.Up.HandshakeFailure || ts == Tunnel.State.Starting)
    ) return ConnStatus.NoInternet
    // A tunnel that is down or missing while wanted still reads as Connecting.
    return when (ts) {
        is Tunnel.State.Up.Healthy -> ConnStatus.Connected(1)
        is Tunnel.State.Up.HandshakeFailure -> ConnStatus.SearchingServer
        Tunnel.State.Starting -> ConnStatus.Connecting
        Tunnel.State.Stopping -> ConnStatus.Disconnecting
        Tunnel.State.Down, null -> ConnStatus.Connecting
    }
}

internal fun buildDebugSnapshot(status: BackendStatus, deviceId: String, applicationId: String): DebugSnapshot {
    // Uses the same key 1 tunnel that mapConnStatus reads.
    val tunnel = status.activeTunnels[1]
    // Derives the public key from the stored private key, so the snapshot never holds the private
    // key.
    val key = Key.generatePublicKey(AuthStorage.privateKey()).toBase64()
    return DebugSnapshot(
        deviceId,
        applicationId,
        key,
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
