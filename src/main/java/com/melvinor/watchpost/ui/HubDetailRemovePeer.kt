/*
 * Builds a hub client from the hub's trimmed host, port, certificate hash and stored admin
 * credential, removes one peer by public key, and stores any ordinary failure as text before
 * reloading the screen.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import com.melvinor.watchpost.core.Hub
import com.melvinor.watchpost.core.HubAPI
import com.melvinor.watchpost.core.HubPeer
import com.melvinor.watchpost.core.HubSite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Remove a peer from the hub, report any failure, then reload the hub detail screen. */
internal suspend fun hubDetailRemovePeer(
    hub: Hub,
    store: DeviceStore,
    peer: HubPeer,
    failure: MutableState<String?>,
    manageable: Boolean,
    scope: CoroutineScope,
    asking: MutableState<Boolean>,
    hubSites: MutableState<List<HubSite>?>,
    peers: MutableState<List<HubPeer>?>,
) {
    try {
        // An empty certificate hash is passed as null.
        val api = HubAPI(
            hub.host.trim(),
            hub.port,
            hub.certificateSHA256.ifEmpty { null },
            store.hubAdmin(hub.id),
        )
        api.removePeer(peer.publicKey)
    } catch (error: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of showing as a hub error followed
        // by a reload.
        throw error
    } catch (error: Exception) {
        // Failure text is set before the reload below.
        failure.value = S.hubError(error)
    }
    // Reload whether or not removal succeeded.
    hubDetailScreenAsk(manageable, scope, asking, failure, hub, store, hubSites, peers)
}
