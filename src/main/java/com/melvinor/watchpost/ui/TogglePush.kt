package com.melvinor.watchpost.ui

suspend fun togglePush(center: InboxCenter) = center.setPush(!center.pushEnabled)
