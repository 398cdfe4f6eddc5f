package app.soldedex.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Listens to Mercure push events and applies server-sent changes to UI.
 *
 * Side effects: TunnelController (loadServers/connectIfNotBusy),
 * serverMessage updates on "message" events.
 */
internal suspend fun mercureListenLoop(
    activity: MainActivity,
    serverMessage: MutableState<String?>,
) {
    // Without a session nothing is subscribed, so no server pushes are applied until login.
    if (!activity.isLoggedIn) return
    MercureListener.listen(
        onAuthFailed = {
            activity.isLoggedIn = false
        }
    ) { event ->
        when (event.type) {
            "message" -> {
                // Data that is not a JSON primitive sets the message to null, which clears any
                // shown message.
                serverMessage.value = (event.data as? JsonPrimitive)?.content
            }
            "add" -> {
                DevLog.event("Mercure 'add': $event")
                // Without a stored token the event is dropped: the return leaves only this handler
                // call, not the listen loop.
                val token = AuthStorage.authToken() ?: return@listen
                activity.activityScope.launch {
                    TunnelController.loadServers(token)
                }
            }
            "remove" -> {
                val removedId = (event.data as? JsonObject)?.get("id")
                    ?.let { (it as? JsonPrimitive)?.content }
                // Decided before the reload, because the reloaded list no longer holds the removed
                // id. The active server is the first listed one of the configured zone.
                val wasActiveServer =
                    removedId != null && removedId == TunnelController.currentServer?.id
                DevLog.event("Mercure 'remove': id=$removedId wasActiveServer=$wasActiveServer tunnelActive=${activity.tunnelActive}")

                val token = AuthStorage.authToken() ?: return@listen
                activity.activityScope.launch {
                    TunnelController.loadServers(token)

                    // Reconnect only if the tunnel is still up once the list has been reloaded.
                    if (wasActiveServer && activity.tunnelActive) {
                        DevLog.event("Mercure 'remove': active server $removedId removed, reconnecting")

                        TunnelController.connectIfNotBusy(
                            activity.app(),
                            token,
                        )
                    }
                }
            }
            else -> {
                DevLog.event("Mercure: unhandled event type '${event.type}'")
            }
        }
    }
}
