package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the auth screens.
 */
object AuthScreensSingletons {
    // Sample code shown centred across the full width.
    internal val sampleCode: @Composable () -> Unit = {
        Text(
            "ABCD-1234-EFGH-5678",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 20.sp,
            textAlign = TextAlign.Center
        )
    }
}
