package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Fixed height for the block under the power button, so the button and status title stay put
 * whether it shows zero, one, two or three lines of caption, countdown and IP.
 */
private val StatusCaptionBlockHeight = 120.dp

@Composable
private fun vpnScreenContent(
    status: ConnStatus,
    connected: Boolean,
    onDisconnect: () -> Unit,
    onConnect: () -> Unit,
    autoReconnectCountdown: Int?,
    s: AppStrings,
    connectAttempt: Int,
    maxConnectAttempts: Int,
    apparentIp: MutableState<String?>,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = text(status).uppercase(),
            color = statusColor(status),
            letterSpacing = 0.1.em,
            style = MaterialTheme.typography.h6,
        )

        // The click target follows the connected flag, not the status, so the button disconnects
        // whenever that flag is set.
        PowerButton(
            status = status,
            onClick = if (connected) onDisconnect else onConnect,
            modifier = Modifier.padding(top = 4.dp),
        )

        Box(
            modifier = Modifier.height(StatusCaptionBlockHeight), // фиксированный блок под подписью
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // With no caption for this status, the countdown and IP lines are still shown, but
                // at the top of the block.
                caption(status)?.let { captionText ->
                    val attemptSuffix =
                        if (connectAttempt > 1 && maxConnectAttempts > 1 &&
                            (status == ConnStatus.Connecting || status == ConnStatus.SearchingServer)
                        ) {
                            " ${s.connectAttemptSuffix(connectAttempt, maxConnectAttempts)}"
                        } else {
                            ""
                        }
                    // The attempt suffix shows only from the second attempt on, only when more
                    // than one attempt is allowed, and only while connecting or searching a
                    // server. For example, attempt 2 of 3 gets the suffix, but attempt 1 of 3 or 2
                    // of 1 does not.
                    Text(
                        text = "$captionText$attemptSuffix",
                        modifier = Modifier.padding(top = 16.dp).widthIn(max = 280.dp),
                        color = MaterialTheme.colors.secondary,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                // Обратный отсчёт до авто-переподключения.
                autoReconnectCountdown?.let { seconds ->
                    Text(
                        text = s.autoReconnectCountdown(seconds),
                        modifier = Modifier.padding(top = 12.dp),
                        color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.caption,
                    )
                }

                // Внешний IP показываем только в стабильных состояниях (Disconnected/Connected).
                if (status == ConnStatus.Disconnected || status is ConnStatus.Connected) {
                    // Reading apparentIp.value here subscribes this composable, so it recomposes
                    // when the IP arrives or is cleared. A null value shows no line.
                    apparentIp.value?.let { ip ->
                        Text(
                            text = s.apparentIpLabel(ip),
                            modifier = Modifier.padding(top = 12.dp),
                            color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.caption,
                        )
                    }
                }
            }
        }
    }
}
