package com.melvinor.watchpost.core

/** The device's channel-mode list: which mode it is running and the
 *  alternatives it could run instead. */
data class ChannelModes(val modes: List<ChannelMode>, val current: Int) {
    companion object {
        fun of(block: JSONValue?): ChannelModes? {
            block ?: return null
            val raw = block["TotalChnsMode"]?.array ?: return null
            val current = block["CurChnsMode"]?.int ?: return null
            // TotalChnsModeNum can only shorten the list, never reach past the array. When it is
            // absent, the whole array is used.
            val count = minOf(block["TotalChnsModeNum"]?.int ?: raw.size, raw.size)
            // Each mode's id is its position in the raw array, so dropped modes leave gaps in the
            // ids.
            val usable = raw.take(count).mapIndexedNotNull { i, it -> ChannelMode.of(i, it) }
            if (usable.isEmpty()) return null
            return ChannelModes(usable, current)
        }
    }
}
