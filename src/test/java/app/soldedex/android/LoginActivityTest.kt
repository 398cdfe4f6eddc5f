/*
 * Exercises LoginActivity's view-based screen end to end: a typed code logs in, then, with the
 * session cleared, a registration shows the new code in a dialog. Both paths must store a session,
 * start MainActivity and finish the login activity.
 */
package app.soldedex.android

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 17: LoginActivity's classic views log in with a code and register, then open MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    init { testServer }

    /** Runs the main looper until [done] holds (the network answers on other threads). */
    private fun <T : Any> await(done: () -> T?): T {
        // Up to 500 polls 20 ms apart, about ten seconds plus idle time, before failing with timed
        // out.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            done()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }

    @Test
    fun logsInWithACodeAndRegisters() {
        val code = testServer.createAccount()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.accessCodeInput).setText(code)
        login.findViewById<Button>(R.id.loginButton).performClick()
        assertEquals(MainActivity::class.java.name, await { shadowOf(login).nextStartedActivity }.component?.className)
        assertTrue(AuthStorage.isLoggedIn() && login.isFinishing)
        // The login registered exactly one device under the code.
        assertEquals(1, testServer.devices(code).size)

        // Clearing the session lets a new LoginActivity start logged out for the register path.
        AuthStorage.clear()
        val register = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        register.findViewById<Button>(R.id.registerButton).performClick()
        val dialog = await { ShadowDialog.getLatestDialog() as AlertDialog? }
        // The new code is the first line of the dialog's message.
        val newCode = dialog.findViewById<TextView>(android.R.id.message)!!.text.lines().first()
        assertEquals(1, testServer.devices(newCode).size)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the positive button's handler on the main looper before the launch is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(register).nextStartedActivity.component?.className)
        assertTrue(AuthStorage.isLoggedIn() && register.isFinishing)
    }
}
