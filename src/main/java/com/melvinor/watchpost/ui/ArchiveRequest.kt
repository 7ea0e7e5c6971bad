/*
 * Holds a ChannelRef and a time value, both fixed at construction.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.ChannelRef

class ArchiveRequest(val ref: ChannelRef, val time: Double)
