/*
 * Checks that theme, language, connect mode and sites-list mode chosen in MainActivity persist,
 * using restart() to stand for a new process. The theme is read from pixels: background() renders
 * the window and samples one pixel, which is compared against the background of emberColors or
 * amberColors.
 */
package app.soldedex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import unnamed.amberColors
import unnamed.emberColors

/** Jobs 4 and 9 through MainActivity: theme, language, connect mode and sites-list mode, across restarts. */
class ModesThemeTest : MainActivityTest() {
    /** The screen's background, sampled at its middle left edge. */
    private fun background(): Color {
        // Lets pending recompositions finish, so the drawn frame shows the latest theme.
        compose.waitForIdle()
        var pixel = 0
        main.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Samples two pixels in from the left edge at half the height; a view 800 pixels tall
            // gives y = 400.
            pixel = bitmap.getPixel(2, view.height / 2)
        }
        return Color(pixel)
    }

    @Test
    fun theThemeToggleWorksOnBothScreensAndSurvivesARestart() {
        main = startMain()
        compose.waitForText("Log in with a code")
        // A fresh install starts with the dark theme.
        assertEquals(emberColors.background, background())
        compose.onNodeWithContentDescription("Toggle theme").performClick()
        // The new colours are drawn only after recomposition, so the pixel is polled.
        compose.waitUntil(10_000) { background() == amberColors.background }
        storeSession(testServer.createAccount())
        // The restart also lands on the VPN screen, so the theme is checked on both screens.
        main = main.restart()
        compose.waitForText("Tap to connect.")
        assertEquals(amberColors.background, background())
        compose.onNodeWithContentDescription("Toggle theme").performClick()
        compose.waitUntil(10_000) { background() == emberColors.background }
        main = main.restart()
        compose.waitForText("Tap to connect.")
        assertEquals(emberColors.background, background())
    }

    @Test
    fun theLanguagePillSwitchesBothScreensSurvivesARestartAndReachesTheServer() {
        main = startMain()
        compose.onNodeWithText("RU").performClick()
        compose.waitForText("Войти по коду")
        compose.onNodeWithText("EN").performClick()
        compose.waitForText("Log in with a code")
        val code = testServer.createAccount()
        storeSession(code)
        main = main.restart()
        compose.waitForText("Tap to connect.")
        // The locale the server stored for this account's only device.
        fun serverLocale() = testServer.devices(code).single()["locale"]?.jsonPrimitive?.contentOrNull
        compose.onNodeWithText("RU").performClick()
        compose.waitForText("Нажмите, чтобы подключиться.")
        // The language change reaches the server asynchronously, so its record is polled.
        compose.waitUntil(10_000) { serverLocale() == "ru" }
        main = main.restart()
        compose.waitForText("Нажмите, чтобы подключиться.")
        compose.onNodeWithText("EN").performClick()
        compose.waitForText("Tap to connect.")
        compose.waitUntil(10_000) { serverLocale() == "en" }
    }

    @Test
    fun theChosenConnectModeAndSitesListModeSurviveARestart() {
        storeSession(testServer.createAccount())
        main = startMain()
        compose.waitForText("Tap to connect.")
        // Smart is the default connect mode, and By list starts on Whitelist.
        compose.onNodeWithText("Smart").assertIsSelected()
        compose.onNodeWithText("By list").performClick()
        compose.onNodeWithText("Whitelist").assertIsSelected()
        compose.onNodeWithText("Blacklist").performClick()
        // Both choices must be stored, since the restart forgets in-memory state.
        main = main.restart()
        compose.waitForText("Tap to connect.")
        compose.onNodeWithText("By list").assertIsSelected()
        compose.onNodeWithText("Blacklist").assertIsSelected()
    }
}
