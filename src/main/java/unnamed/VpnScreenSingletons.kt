package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Shared composable lambdas used by the VPN screen.
 */
object VpnScreenSingletons {
    /**
     * Same colour-and-size slot shape as the settings dialog icons, here drawing the settings
     * icon.
     */
    internal val settingsIcon: @Composable (Color, Dp) -> Unit = { c, sz ->
        SettingsIcon(c, sz)
    }
}
