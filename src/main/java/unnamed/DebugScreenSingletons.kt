package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the debug screen.
 */
object DebugScreenSingletons {
    // Rows describing the current network environment.
    internal val environmentRows: @Composable ColumnScope.() -> Unit = {
        DebugRow("VPNPRO_ENV", environment.name)
        DebugRow("Base URL", baseUrl)
        DebugRow("Bypass URL", bypassBaseUrl)
    }
}
