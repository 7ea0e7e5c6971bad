package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.ChannelRef

/** A channel and the cameras that go with it. */
internal class Opened(val ref: ChannelRef, val cameras: List<ChannelRef>)
