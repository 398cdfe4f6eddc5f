package com.cynorio.backend

import com.cynorio.backend.state.ActiveTunnel
import com.cynorio.backend.state.BackendStatus

import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapter that ActiveTunnelFlow hands upstream for each collection. T is erased, so only the cast
 * in emit checks the type.
 */
internal class ActiveTunnelCollector<T>(
    private val downstream: FlowCollector<ActiveTunnel>,
    private val tunnel: Tunnel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException for any upstream value that is not a BackendStatus.
        // Statuses lacking this tunnel emit nothing, so downstream sees only snapshots where it is
        // active.
        (value as BackendStatus).activeTunnels[tunnel.id]?.let { downstream.emit(it) }
    }
}
