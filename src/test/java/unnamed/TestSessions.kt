package unnamed

import android.os.Looper
import app.soldedex.android.testServer
import com.cynorio.backend.service.TunnelVpnService
import com.cynorio.parser.crypto.Key
import java.util.UUID
import java.util.concurrent.TimeUnit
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
    // A null prepare result makes VpnService.prepare report consent as already given, so no
    // consent dialog is needed.
    ShadowVpnService.setPrepareResult(null)
    // The block runs on the IO pool so this thread stays free to start services and drive the main
    // looper; the block may be waiting on both.
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    while (!result.isCompleted) {
        hostVpnService()
        Thread.sleep(20)
    }
    // The result has already completed here, so await returns at once or rethrows the block's
    // exception.
    return runBlocking { result.await() }
}

/** The host's part once, on the main thread: starts the VPN service the app asked for, then runs the main looper [stepMs] on. */
fun hostVpnService(stepMs: Long = 0) {
    // Each call takes one started intent off the queue; an intent for any other service is taken
    // and dropped.
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        ?.takeIf { it.component?.className == TunnelVpnService::class.java.name }
        // onCreate and onStartCommand in one go, as the host delivers them, before the app's waiting code resumes.
        ?.let { intent -> Robolectric.buildService(TunnelVpnService::class.java, intent).get().run { onCreate(); onStartCommand(intent, 0, 1) } }
    // With stepMs 0, only tasks already due on the main looper run.
    shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS)
}
