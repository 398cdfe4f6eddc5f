/*
 * Holds composable lambdas for the settings dialog. Most take a tint Color and a Dp size and pass
 * both unchanged to an icon composable, and one shows fixed text. Because they are vals in an
 * object, each lambda is built once and every caller reuses it.
 */
package unnamed

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Shared composable lambdas used by the settings dialog.
 */
object SettingsDialogSingletons {
    internal val upToDateIcon: @Composable (Color, Dp) -> Unit = { c, sz ->
        UpToDateIcon(c, sz)
    }

    internal val networkIcon: @Composable (Color, Dp) -> Unit = { c, sz ->
        NetworkIcon(c, sz)
    }

    internal val autostartIcon: @Composable (Color, Dp) -> Unit = { c, sz ->
        AutostartIcon(c, sz)
    }

    /**
     * Draws the same NetworkIcon as networkIcon, but is a separate lambda instance.
     */
    internal val networkIconCopy: @Composable (Color, Dp) -> Unit = { c, sz ->
        NetworkIcon(c, sz)
    }

    /**
     * Takes no colour or size and shows the fixed text in default Text styling.
     */
    internal val sampleDomain: @Composable () -> Unit = {
        Text("example.com")
    }

    internal val tariffIcon: @Composable (Color, Dp) -> Unit = { c, sz ->
        TariffIcon(c, sz)
    }

    internal val sitesIcon: @Composable (Color, Dp) -> Unit = { c, sz ->
        SitesIcon(c, sz)
    }

    internal val devicesIcon: @Composable (Color, Dp) -> Unit = { c, sz ->
        DevicesIcon(c, sz)
    }

    internal val codeKeyIcon: @Composable (Color, Dp) -> Unit = { c, sz ->
        CodeKeyIcon(c, sz)
    }

    internal val logOutIcon: @Composable (Color, Dp) -> Unit = { c, sz ->
        LogOutIcon(c, sz)
    }
}
