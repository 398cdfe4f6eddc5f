package unnamed

import android.os.Looper
import app.soldedex.android.testServer
import com.cynorio.backend.service.TunnelVpnService
import com.cynorio.parser.crypto.Key
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** A new account on testServer with this device registered (token, refresh token, access code). */
fun registerTestDevice(publicKey: String = Key.generatePublicKey(Key.generatePrivateKey()).toBase64()): RegisterResult =
    runBlocking {
        testServer
        AuthClient.register(UUID.randomUUID().toString(), UUID.randomUUID().toString(), publicKey).getOrThrow()
    }

/**
 * Runs [block] off the main thread while this (main) thread does the host's part for a user who
 * consented to the VPN before: it creates and starts each VPN service the app asks for.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun <T> withVpnHost(block: suspend () -> T): T {
    ShadowVpnService.setPrepareResult(null)
    val app = shadowOf(RuntimeEnvironment.getApplication())
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    while (!result.isCompleted) {
        app.nextStartedService?.takeIf { it.component?.className == TunnelVpnService::class.java.name }
            ?.let { Robolectric.buildService(TunnelVpnService::class.java, it).create().startCommand(0, 1) }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return runBlocking { result.await() }
}
