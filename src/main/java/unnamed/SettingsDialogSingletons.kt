package unnamed

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Shared composable lambdas used by the settings dialog.
 */
object SettingsDialogSingletons {
    /**
     * Each icon slot takes a tint colour and a size, and passes both unchanged to the icon
     * composable, so the caller decides how it looks.
     */
    internal val `lambda$859672685`: @Composable (Color, Dp) -> Unit = { c, sz ->
        UpToDateIcon(c, sz)
    }

    internal val `lambda$_1630262261`: @Composable (Color, Dp) -> Unit = { c, sz ->
        NetworkIcon(c, sz)
    }

    internal val `lambda$505187511`: @Composable (Color, Dp) -> Unit = { c, sz ->
        AutostartIcon(c, sz)
    }

    /**
     * This repeats the network icon lambda above as a separate instance, so each place that uses
     * one keeps its own reference.
     */
    internal val `lambda$1278229462`: @Composable (Color, Dp) -> Unit = { c, sz ->
        NetworkIcon(c, sz)
    }

    /**
     * Fixed sample text, drawn with no arguments, unlike the icon slots.
     */
    internal val `lambda$645166030`: @Composable () -> Unit = {
        Text("example.com")
    }

    internal val `lambda$112666783`: @Composable (Color, Dp) -> Unit = { c, sz ->
        TariffIcon(c, sz)
    }

    internal val `lambda$240310494`: @Composable (Color, Dp) -> Unit = { c, sz ->
        SitesIcon(c, sz)
    }

    internal val `lambda$354488853`: @Composable (Color, Dp) -> Unit = { c, sz ->
        DevicesIcon(c, sz)
    }

    internal val `lambda$1492644019`: @Composable (Color, Dp) -> Unit = { c, sz ->
        CodeKeyIcon(c, sz)
    }

    internal val `lambda$1154063382`: @Composable (Color, Dp) -> Unit = { c, sz ->
        LogOutIcon(c, sz)
    }
}
