package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.InboxItem

suspend fun revokeInboxItem(center: InboxCenter, item: InboxItem) = center.revoke(item)
