/*
 * Tests TunnelRecovery, which watches a flow of recovery snapshots and reports its progress
 * through a Host. The fake Host records every bootstrap state and peer list it is given. Snapshots
 * are built by RecoverySnapshotFactory from a tunnel state, a usable or unusable wifi network and
 * a bootstrap state. The test feeds them through a MutableStateFlow and then checks what the Host
 * saw. ipv6SkipReason is checked directly on hand-made snapshots.
 */
package com.cynorio.backend.features

import com.cynorio.backend.RecoverySnapshotFactory
import com.cynorio.backend.Tunnel
import com.cynorio.backend.state.ActiveTunnel
import com.cynorio.backend.state.BootstrapResolution
import com.cynorio.backend.state.BootstrapState
import com.cynorio.backend.system.NetworkSnapshot
import com.cynorio.parser.PeerSection
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelRecoveryTest {
    private val peer = PeerSection("pub", "0.0.0.0/0", "127.0.0.1:51820")

    private class Host : TunnelRecovery.Host {
        // CopyOnWriteArrayList lets the test read the lists while recovery appends to them from
        // its own coroutines.
        val states = CopyOnWriteArrayList<BootstrapState>()
        val peers = CopyOnWriteArrayList<List<PeerSection>>()
        override fun updateBootstrap(state: BootstrapState, resolution: BootstrapResolution?) { states += state }
        override suspend fun updatePeers(peers: List<PeerSection>) { this.peers += peers }
    }

    /**
     * The network is wifi with IPv6, and it is usable unless usable is passed as false.
     */
    private suspend fun snapshot(state: Tunnel.State, usable: Boolean = true, bootstrap: BootstrapState = BootstrapState.None) =
        RecoverySnapshotFactory()(ActiveTunnel(state, "tun0", bootstrap), NetworkSnapshot("wifi", true, usable, null), true)

    @Test
    fun failureRecoveryRunsOnlyWhileTheHandshakeFailsOnAUsableNetwork() = runBlocking {
        val snapshots = MutableStateFlow(snapshot(Tunnel.State.Up.Healthy))
        val host = Host()
        // A separate Job for the recovery's coroutines; cancelling it at the end stops them.
        val jobs = Job()
        val recovery = TunnelRecovery(1, Tunnel.IpStrategy.Ipv4Only, Tunnel.Feature.Recovery(true, true), listOf(peer), snapshots, host)
        recovery.start(CoroutineScope(coroutineContext + jobs))
        for (snap in listOf(
            snapshot(Tunnel.State.Starting),
            snapshot(Tunnel.State.Up.HandshakeFailure, usable = false),
            snapshot(Tunnel.State.Up.HandshakeFailure, bootstrap = BootstrapState.ResolvingDns),
        )) {
            // Each value is held for 100 ms so the collector sees it before the next one arrives.
            snapshots.value = snap
            delay(100)
        }
        // None of the three snapshots triggers recovery: in one the tunnel is not up yet, in one
        // the network is unusable, and in one a bootstrap is already under way.
        assertEquals(emptyList<BootstrapState>(), host.states)
        // A handshake failure on a usable network with no bootstrap running does start recovery.
        snapshots.value = snapshot(Tunnel.State.Up.HandshakeFailure)
        withTimeout(5_000) { while (BootstrapState.Complete !in host.states) delay(10) }
        // One run goes through DNS resolution, a peer update and completion, and sets the peers
        // once, to the configured list.
        assertEquals(listOf(BootstrapState.ResolvingDns, BootstrapState.UpdatingPeers, BootstrapState.Complete), host.states)
        assertEquals(listOf(listOf(peer)), host.peers)
        // IPv6 endpoint recovery: Ipv4Only says why it is skipped; otherwise it needs an IPv6 result and an awake device.
        val v6 = snapshots.value.copy(peerKeyResults = mapOf("pub" to Result.success(listOf(InetAddress.getByName("2001:db8::1")))))
        assertEquals("ip strategy is Ipv4Only", recovery.ipv6SkipReason(v6))
        val dual = TunnelRecovery(1, Tunnel.IpStrategy.Ipv4AndIpv6, Tunnel.Feature.Recovery(true, true), listOf(peer), snapshots, host)
        assertNull(dual.ipv6SkipReason(v6))
        assertEquals("device is idle", dual.ipv6SkipReason(v6.copy(awake = false)))
        // The current snapshot holds no IPv6 result for the peer, so even the dual-stack recovery
        // skips.
        assertEquals("no peer endpoint resolved to IPv6", dual.ipv6SkipReason(snapshots.value))
        jobs.cancel()
    }
}
