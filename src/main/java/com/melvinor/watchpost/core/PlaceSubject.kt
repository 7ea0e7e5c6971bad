package com.melvinor.watchpost.core

/**
 * A null channel scopes to the whole device. With pinned {3}, a channel-3 event gives (device, 3)
 * and channel 5 gives (device, null).
 */
data class PlaceSubject(val device: String, val channel: Int? = null) {
    companion object {
        /** Scope an event to a channel ONLY when it's a channel event whose channel is pinned;
         *  otherwise fall back to the whole device. */
        fun forEvent(device: String, channel: Int, isChannelEvent: Boolean, pinnedChannels: Set<Int>): PlaceSubject =
            if (isChannelEvent && channel in pinnedChannels) PlaceSubject(device, channel) else PlaceSubject(device)
    }
}
