package com.melvinor.watchpost.core

/** What the map shows per channel — one toggle per channel of the camera. */
data class LiveMapChannelRow(val number: Int, val isShown: Boolean, val hasPin: Boolean)
