package com.melvinor.watchpost.ui

suspend fun refreshInbox(center: InboxCenter) = center.refresh()
