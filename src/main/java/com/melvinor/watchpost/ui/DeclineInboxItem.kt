package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.InboxItem

suspend fun declineInboxItem(center: InboxCenter, item: InboxItem) = center.decline(item)
