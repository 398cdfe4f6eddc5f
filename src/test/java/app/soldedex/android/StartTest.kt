/*
 * Launches MainActivity through the compose rule with no stored session and checks the login
 * screen. It then prints every text in the screen's semantics tree and writes a PNG of the window.
 * texts walks the unmerged tree depth first, taking a node's own texts before its children's.
 */
package app.soldedex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): Robolectric creates VpnApplication and MainActivity from the manifest,
 * the texts of the first screen are printed and a picture of it is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Touches the lazy testServer so it is started before the rule launches the activity.
     */
    init { testServer }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsLoggedOutOnTheLoginScreen() {
        compose.onNodeWithText("Get started").assertExists()
        compose.onNodeWithText("Log in with a code").assertExists()
        val root = compose.activity.window.decorView
        println("First screen: " + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        // The bitmap is sized from the decor view after layout, and draw paints the whole window
        // into it.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and opening the stream fails if target
        // does not exist; PNG is lossless, so the quality of 100 has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
