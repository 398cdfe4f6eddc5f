package com.cynorio.backend

import com.cynorio.backend.state.ActiveTunnel
import com.cynorio.backend.state.BackendStatus

import kotlinx.coroutines.flow.FlowCollector

internal class MapNotNullCollector<T>(
    private val downstream: FlowCollector<ActiveTunnel>,
    private val tunnel: Tunnel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException for any upstream value that is not a BackendStatus.
        val s = value as BackendStatus
        // Statuses lacking this tunnel emit nothing, so downstream sees only snapshots where it is
        // active.
        s.activeTunnels[tunnel.id]?.let { downstream.emit(it) }
    }
}
