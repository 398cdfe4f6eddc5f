package com.cynorio.backend.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.cynorio.backend.AndroidApplicationProvider
import com.cynorio.backend.ApplicationProvider
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Observes device power state (idle / doze mode changes).
 *
 * Uses [android.os.PowerManager.isDeviceIdleMode] to report whether the
 * device is in doze/idle state.
 */
class PowerManager(
    applicationProvider: ApplicationProvider,
) {
    /**
     * Throws ClassCastException unless the provider is an AndroidApplicationProvider.
     */
    private val context: Context = (applicationProvider as AndroidApplicationProvider).context

    private val powerManager: android.os.PowerManager =
        context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager

    /** Emits `true` when the device is awake (not in doze mode). */
    val deviceAwake: Flow<Boolean> = callbackFlow {
        // The current state is emitted first so collectors get a value before any idle-mode
        // broadcast arrives.
        trySend(isDeviceAwake())

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                trySend(isDeviceAwake())
            }
        }

        val filter = IntentFilter().apply {
            addAction(android.os.PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        }

        // From Android 13 a receiver registered at runtime must declare its export flag; this one
        // is kept private to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }

        // The receiver stays registered only while the flow is collected; each collector registers
        // its own receiver.
        awaitClose {
            // Unregistering a receiver that is no longer registered throws
            // IllegalArgumentException, which is ignored on close.
            try {
                context.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
                // Already unregistered
            }
        }
    }.distinctUntilChanged()

    /** Snapshot of current device idle state. */
    fun isDeviceAwake(): Boolean = !powerManager.isDeviceIdleMode
}
