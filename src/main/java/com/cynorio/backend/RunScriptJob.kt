/*
 * Runs one command through the backend's shell executor as a suspend job that takes a coroutine
 * scope.
 */
package com.cynorio.backend

import kotlinx.coroutines.CoroutineScope

internal class RunScriptJob(
    private val backend: TunnelBackend,
    private val cmd: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        backend.shellExecutor.run(cmd)
    }
}
