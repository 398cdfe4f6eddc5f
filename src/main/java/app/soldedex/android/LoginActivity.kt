/*
 * A login screen that either verifies an access code, typed or scanned from a QR code, or
 * registers this device, then stores the returned session and opens MainActivity. Both paths
 * collect the device id, the application id and a Base64 public key built from the stored private
 * key, and pass them to AuthClient inside a main-thread coroutine. Both buttons stay disabled
 * until a failure turns them back on. The coroutine scope is cancelled in onDestroy.
 */
package app.soldedex.android

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.cynorio.parser.crypto.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.AuthClient

class LoginActivity : AppCompatActivity() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope. Dispatchers.Main lets
     * the result handlers update views directly.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    private lateinit var accessCodeInput: EditText
    private lateinit var accessCodeLayout: TextInputLayout
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    private lateinit var statusText: TextView

    /**
     * The launcher is created as a field initializer because registerForActivityResult must be
     * called before the activity is started. A cancelled scan gives null contents, which leaves
     * the field unchanged.
     */
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { contents ->
            accessCodeInput.setText(contents)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        accessCodeInput = findViewById(R.id.accessCodeInput)
        accessCodeLayout = findViewById(R.id.accessCodeLayout)
        loginButton = findViewById(R.id.loginButton)
        registerButton = findViewById(R.id.registerButton)
        statusText = findViewById(R.id.loginStatusText)

        // The text field's end icon opens the scanner, limited to QR codes and with the beep
        // turned off.
        accessCodeLayout.setEndIconOnClickListener {
            qrScanLauncher.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Scan the access code QR")
                    .setBeepEnabled(false)
            )
        }

        loginButton.setOnClickListener { login() }
        registerButton.setOnClickListener { register() }
    }

    override fun onDestroy() {
        super.onDestroy()
        activityScope.cancel()
    }

    private fun login() {
        // The input is trimmed, so whitespace-only text counts as empty. For example, "  " becomes
        // "", which shows the toast and makes no request.
        val code = accessCodeInput.text.toString().trim()
        if (code.isEmpty()) {
            Toast.makeText(this, "Enter an access code", Toast.LENGTH_SHORT).show()
            return
        }
        // Both buttons are disabled so that a second login or register can't start while this one
        // runs. Only the failure branch turns them back on, because success leaves the screen.
        setButtonsEnabled(false)
        statusText.text = "Logging in…"

        activityScope.launch {
            val privateKey = AuthStorage.privateKey()
            val deviceId = AuthStorage.deviceId(this@LoginActivity)
            val applicationId = AuthStorage.applicationId(this@LoginActivity)
            val publicKey = Key.generatePublicKey(privateKey).toBase64()

            // On success the session is saved before goToMain, so it is stored by the time
            // MainActivity starts.
            AuthClient.verifyCode(code, deviceId, applicationId, publicKey)
                .onSuccess { result ->
                    AuthStorage.saveSession(
                        result.token,
                        result.refreshToken,
                        result.refreshTokenExpiration
                    )
                    goToMain()
                }
                .onFailure { error ->
                    Log.e("SOLDEDEX", "verifyCode failed: ${error.javaClass.simpleName}: ${error.message}", error)
                    statusText.text = "Login failed: ${error.message}"
                    setButtonsEnabled(true)
                }
        }
    }

    /**
     * Registering reads no input. It sends only the device id, application id and public key, and
     * gets back an access code along with the session.
     */
    private fun register() {
        setButtonsEnabled(false)
        statusText.text = "Registering…"

        activityScope.launch {
            val privateKey = AuthStorage.privateKey()
            val deviceId = AuthStorage.deviceId(this@LoginActivity)
            val applicationId = AuthStorage.applicationId(this@LoginActivity)
            val publicKey = Key.generatePublicKey(privateKey).toBase64()

            AuthClient.register(deviceId, applicationId, publicKey)
                .onSuccess { result ->
                    AuthStorage.saveSession(
                        result.token,
                        result.refreshToken,
                        result.refreshTokenExpiration
                    )
                    // The dialog can't be dismissed by back or an outside tap, so OK is the only
                    // way on to MainActivity. The message tells the user this is the only time the
                    // code is shown.
                    AlertDialog.Builder(this@LoginActivity)
                        .setTitle("Your access code")
                        .setMessage(
                            "${result.code}\n\n" +
                                "Save this now - it's the only time it's shown. " +
                                "Use it to log in from another device."
                        )
                        .setCancelable(false)
                        .setPositiveButton("OK") { _, _ -> goToMain() }
                        .show()
                }
                .onFailure { error ->
                    Log.e("SOLDEDEX", "register failed: ${error.javaClass.simpleName}: ${error.message}", error)
                    statusText.text = "Register failed: ${error.message}"
                    setButtonsEnabled(true)
                }
        }
    }

    private fun goToMain() {
        // finish() takes the login screen off the back stack, so pressing back in MainActivity
        // doesn't return here.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Both buttons always change together, so login and register can never run at the same time.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        loginButton.isEnabled = enabled
        registerButton.isEnabled = enabled
    }
}
