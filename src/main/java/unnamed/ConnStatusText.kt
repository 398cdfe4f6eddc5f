package unnamed

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The status line for a connection status, in the current language.
 */
internal fun ConnStatus.text(): String {
    val s = strings()
    // The when has no else, so adding a ConnStatus subtype fails to compile until it gets a text
    // here.
    return when (this) {
        ConnStatus.Disconnected -> s.statusDisconnected
        ConnStatus.SearchingServer -> s.statusSearchingServer
        ConnStatus.NoInternet -> s.statusNoInternet
        ConnStatus.Connecting -> s.statusConnecting
        is ConnStatus.Connected -> s.statusConnected(handle)
        ConnStatus.Disconnecting -> s.statusDisconnecting
        is ConnStatus.InterfaceFailed -> s.statusInterfaceFailed(rc)
        is ConnStatus.VpnFailed -> s.statusVpnFailed(rc)
    }
}

/**
 * Accent when connected, error tone for the two failures, muted for the rest.
 */
@Composable
internal fun statusColor(status: ConnStatus): Color = when (status) {
    is ConnStatus.Connected -> MaterialTheme.colors.primary
    is ConnStatus.InterfaceFailed, is ConnStatus.VpnFailed -> MaterialTheme.colors.error
    else -> MaterialTheme.colors.secondary
}

/**
 * The line under the power button; searching a server reads as connecting. Null shows no caption.
 */
internal fun ConnStatus.caption(): String? {
    val s = strings()
    // Disconnecting, NoInternet and both failures fall through to null and show no caption.
    return when (this) {
        ConnStatus.Disconnected -> s.captionDisconnected
        ConnStatus.Connecting, ConnStatus.SearchingServer -> s.captionConnecting
        is ConnStatus.Connected -> s.captionConnected
        else -> null
    }
}
