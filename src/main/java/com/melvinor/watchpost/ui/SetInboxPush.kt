package com.melvinor.watchpost.ui

suspend fun setInboxPush(center: InboxCenter, enabled: Boolean) = center.setPush(enabled)
