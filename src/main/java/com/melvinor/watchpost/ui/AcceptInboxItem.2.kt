package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.InboxItem

suspend fun acceptInboxItem(center: InboxCenter, item: InboxItem) = center.accept(item)
