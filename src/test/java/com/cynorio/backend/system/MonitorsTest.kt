/*
 * Feeds Robolectric network callbacks and idle-mode changes into AndroidNetworkMonitor and the
 * project's PowerManager, then checks the values they expose. The network snapshot tracks one
 * network and is named by that network's string form. It becomes usable only once capabilities
 * arrive, and it gains IPv6 only with a non-link-local address. It clears when that network is
 * lost.
 */
package com.cynorio.backend.system

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import app.soldedex.android.VpnApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MonitorsTest {
    private val app = RuntimeEnvironment.getApplication() as VpnApplication

    @Test
    fun networkChangeReachesTheSnapshot() {
        val monitor = AndroidNetworkMonitor(app)
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val wifi = ShadowNetwork.newInstance(7)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val link = LinkProperties().apply { addLinkAddress(LinkAddress("fe80::1/64")) }
        callbacks.forEach { it.onAvailable(wifi) }
        // Availability alone gives a snapshot that is not yet usable.
        assertEquals(NetworkSnapshot("$wifi", hasIpv6 = false, isUsable = false, network = wifi), monitor.networkState.value)
        callbacks.forEach { it.onCapabilitiesChanged(wifi, caps); it.onLinkPropertiesChanged(wifi, link) }
        // INTERNET together with VALIDATED makes the network usable; the fe80 address is
        // link-local and does not count as IPv6.
        assertEquals(NetworkSnapshot("$wifi", hasIpv6 = false, isUsable = true, network = wifi), monitor.networkState.value)
        link.addLinkAddress(LinkAddress("2001:db8::7/64"))
        // Losing another network, id 8, leaves the tracked one unchanged.
        callbacks.forEach { it.onLinkPropertiesChanged(wifi, link); it.onLost(ShadowNetwork.newInstance(8)) }
        assertEquals(NetworkSnapshot("$wifi", hasIpv6 = true, isUsable = true, network = wifi), monitor.networkState.value)
        callbacks.forEach { it.onLost(wifi) }
        assertNull(monitor.networkState.value)
    }

    @Test
    fun idleChangeReachesDeviceAwake() {
        val awake = mutableListOf<Boolean>()
        // Unconfined runs the collector at once inside launch, so the initial value is recorded
        // before any change.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { PowerManager(app).deviceAwake.collect { awake += it } }
        val power = shadowOf(app.getSystemService(android.os.PowerManager::class.java))
        for (idle in listOf(true, false)) {
            power.setIsDeviceIdleMode(idle)
            // Runs the main looper so the idle-mode change reaches its receiver.
            shadowOf(Looper.getMainLooper()).idle()
        }
        job.cancel()
        // The first true is the initial state; entering idle gives false, and leaving idle gives
        // true again.
        assertEquals(listOf(true, false, true), awake)
    }
}
