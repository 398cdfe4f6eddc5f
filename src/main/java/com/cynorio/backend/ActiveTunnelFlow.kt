/*
 * Narrows a stream of backend statuses to one tunnel's ActiveTunnel entries. It wraps each
 * downstream collector in ActiveTunnelCollector, which skips statuses where the tunnel is absent.
 */
package com.cynorio.backend

import com.cynorio.backend.state.ActiveTunnel
import com.cynorio.backend.state.BackendStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveTunnelFlow(
    private val upstream: Flow<BackendStatus>,
    private val tunnel: Tunnel
) : Flow<ActiveTunnel> {
    override suspend fun collect(collector: FlowCollector<ActiveTunnel>) {
        upstream.collect(ActiveTunnelCollector(collector, tunnel))
    }
}
