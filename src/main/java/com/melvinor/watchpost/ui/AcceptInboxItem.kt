package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.InboxItem

/** Accepts [item] into the store's inbox. */
internal suspend fun acceptInboxItem(store: DeviceStore, item: InboxItem) {
    // Suspends for as long as the inbox's accept does.
    store.inbox.accept(item)
}

suspend fun acceptInboxItem(center: InboxCenter, item: InboxItem) = center.accept(item)
