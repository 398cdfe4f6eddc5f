// Stand-in for the native tunnel engine (the WireGuard device and its tun interface). It moves no
// packets: it reports a peer's handshake only when that peer's endpoint answers a UDP datagram.
package com.cynorio.backend.engine

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.cynorio.backend.model.BackendMode
import com.cynorio.parser.ActiveConfig
import com.cynorio.parser.ActivePeer
import com.cynorio.parser.Config
import com.cynorio.parser.PeerSection
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class TunnelEngine {
    private class Device(@Volatile var peers: List<PeerSection>, val tun: ParcelFileDescriptor?) {
        val handshakes = ConcurrentHashMap<String, Long>()
        val wake = LinkedBlockingQueue<Unit>()
        @Volatile var running = true
    }

    private val devices = ConcurrentHashMap<Int, Device>()
    private val nextHandle = AtomicInteger(1)

    /**
     * Establishes the interface from [builder] (null under Robolectric: the device goes on without
     * one) and starts handshaking with the peers of [config]. Returns the device's handle.
     */
    fun turnOn(builder: VpnService.Builder, config: Config): Int {
        val device = Device(config.peers, builder.establish())
        val handle = nextHandle.getAndIncrement()
        devices[handle] = device
        // Like WireGuard's handshake retry: every 5 s, or at once when the peers change.
        thread(isDaemon = true, name = "engine-$handle") {
            while (device.running) {
                for (peer in device.peers) {
                    if (answers(peer.endpoint)) device.handshakes[peer.publicKey] = System.currentTimeMillis()
                }
                device.wake.poll(5, TimeUnit.SECONDS)
            }
        }
        return handle
    }

    fun turnOff(handle: Int) {
        val device = devices.remove(handle) ?: return
        device.running = false
        device.wake.offer(Unit)
        device.tun?.close()
    }

    /** Replaces the device's peers; their handshakes are tried at once. */
    fun updatePeers(handle: Int, peers: List<PeerSection>) {
        val device = devices[handle] ?: return
        device.peers = peers
        device.wake.offer(Unit)
    }

    /** Each peer with its endpoint and last handshake (0 for none); null for an unknown handle. */
    fun getActiveConfig(handle: Int, mode: BackendMode): ActiveConfig? {
        val device = devices[handle] ?: return null
        return ActiveConfig(device.peers.map { ActivePeer(it.publicKey, it.endpoint, device.handshakes[it.publicKey] ?: 0L) })
    }

    /** Sends one datagram to [endpoint] ("host:port" or "[v6]:port") and waits 500 ms for any answer. */
    private fun answers(endpoint: String): Boolean = try {
        DatagramSocket().use { socket ->
            socket.soTimeout = 500
            val host = endpoint.substringBeforeLast(':').removeSurrounding("[", "]")
            val target = InetSocketAddress(host, endpoint.substringAfterLast(':').toInt())
            socket.send(DatagramPacket(byteArrayOf(1), 1, target))
            socket.receive(DatagramPacket(ByteArray(64), 64))
            true
        }
    } catch (e: Exception) {
        false
    }
}
