package com.melvinor.watchpost.ui

/** The tabs of the app's main screen. */
enum class Tab { Cameras, Devices, Events, Archive, Inbox }
