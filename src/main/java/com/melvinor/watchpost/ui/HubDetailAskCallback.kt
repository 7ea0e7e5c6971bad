package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import com.melvinor.watchpost.core.Hub
import com.melvinor.watchpost.core.HubPeer
import com.melvinor.watchpost.core.HubSite
import kotlinx.coroutines.CoroutineScope

/** Callback that reruns the hub detail screen's ask. */
internal fun hubDetailAskCallback(
    manageable: Boolean,
    scope: CoroutineScope,
    asking: MutableState<Boolean>,
    failure: MutableState<String?>,
    hub: Hub,
    store: DeviceStore,
    hubSites: MutableState<List<HubSite>?>,
    peers: MutableState<List<HubPeer>?>,
): () -> Unit = {
    hubDetailScreenAsk(manageable, scope, asking, failure, hub, store, hubSites, peers)
}
