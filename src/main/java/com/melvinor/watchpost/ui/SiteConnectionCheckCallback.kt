package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.DeviceSite
import com.melvinor.watchpost.core.PathAnswer
import com.melvinor.watchpost.core.SitePath
import com.melvinor.watchpost.core.SiteRoute
import kotlinx.coroutines.CoroutineScope

/** Callback that runs the site connection screen's check. */
internal fun siteConnectionCheckCallback(
    target: DeviceRecord,
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    routes: SnapshotStateList<SiteRoute>,
    draft: DeviceSite,
    store: DeviceStore,
    tokens: MutableState<Map<String, String>>,
    answers: MutableState<Map<SitePath, PathAnswer>>,
): () -> Unit = {
    siteConnectionScreenCheck(target, scope, checking, routes, draft, store, tokens, answers)
}
