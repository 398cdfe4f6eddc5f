/*
 * Renders a read-only debug screen from a DebugSnapshot plus the current ConnStatus. A fixed
 * header row holds the title and a Back button, and below it a scrollable, text-selectable column
 * lists Network, Environment, Device, Auth, Tunnel, Servers and Active peers sections. The screen
 * keeps no state of its own: everything shown comes from its parameters. The only shared source
 * besides the parameters is DebugScreenSingletons, which supplies the Environment rows.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The two nullable callbacks default to null, so a caller that omits them gets no ifconfig.me
 * button and no Log section at all.
 */
@Composable
fun DebugScreen(
    status: ConnStatus,
    snapshot: DebugSnapshot,
    onBack: () -> Unit,
    onOpenIfconfigMe: (() -> Unit)? = null,
    onShareLog: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Debug", color = MaterialTheme.colors.onBackground, style = MaterialTheme.typography.h6)
            SubtleTextButton("Back", onBack)
        }

        // Long-press any row to select & copy text. The container spans the
        // whole scrollable column so a drag-selection can run across rows
        // (e.g. select the whole Servers section in one gesture).
        SelectionContainer {
            // rememberScrollState keeps the scroll position across recompositions, so a new
            // snapshot does not jump the list back to the top.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                // The two rows below compare what we pushed into the tunnel
                // with what the system reports the device can still route over.
                DebugSection("Network") {
                    DebugRow("VPN IPv6 routing", snapshot.ipv6RoutingStatus)
                    // Only a true value shows the warning text; false shows a plain "no".
                    DebugRow("System has IPv6", if (snapshot.systemHasIpv6) "yes — may bypass the tunnel" else "no")
                    if (onOpenIfconfigMe != null) {
                        SubtleTextButton("Open ifconfig.me (browser)", onOpenIfconfigMe)
                    }
                }
                // Unlike the other sections, this one takes its rows as a value from
                // DebugScreenSingletons rather than as a content lambda built from the snapshot.
                DebugSection("Environment", DebugScreenSingletons.environmentRows)
                DebugSection("Device") {
                    DebugRow("Device ID", snapshot.deviceId)
                    DebugRow("Application ID", snapshot.applicationId)
                    DebugRow("Public key", snapshot.clientPublicKeyBase64)
                }
                DebugSection("Auth") {
                    // Only whether a token exists is shown, never the token itself.
                    DebugRow("JWT", if (snapshot.hasToken) "present" else "absent")
                    DebugRow("Refresh token", snapshot.refreshTokenStatus)
                    DebugRow("Real country", snapshot.realCountry ?: "unknown")
                }
                DebugSection("Tunnel") {
                    DebugRow("Interface", snapshot.interfaceName)
                    DebugRow("Handle", snapshot.tunnelHandleLabel)
                    DebugRow("Status", status.text())
                    DebugRow("Was connected", snapshot.wasConnected.toString())
                }
                // The header count follows the list, so three cached servers read "Servers (3)",
                // and an empty list gets a placeholder row instead.
                DebugSection("Servers (${snapshot.servers.size})") {
                    if (snapshot.servers.isEmpty()) {
                        DebugRow("", "none cached")
                    } else {
                        // take(8) shortens the id: "abcdef123456" becomes "abcdef12…". An id
                        // shorter than eight characters is kept whole, but the ellipsis is still
                        // appended.
                        snapshot.servers.forEach { s ->
                            DebugRow(s.zone, "${s.id.take(8)}… ${s.endpoint} -> ${s.ip}")
                        }
                    }
                }
                DebugSection("Active peers (${snapshot.activePeerRows.size})") {
                    if (snapshot.activePeerRows.isEmpty()) {
                        DebugRow("", "none (not connected)")
                    } else {
                        // Each entry is destructured into a label and a value, which map directly
                        // onto the row.
                        snapshot.activePeerRows.forEach { (label, value) ->
                            DebugRow(label, value)
                        }
                    }
                }
                // The whole Log section, header included, is left out when no share callback is
                // given.
                if (onShareLog != null) {
                    DebugSection("Log") {
                        SubtleTextButton("Share log", onShareLog)
                    }
                }
                // This gives the last section some space below it at the end of the scroll.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
