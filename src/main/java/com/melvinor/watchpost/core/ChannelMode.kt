package com.melvinor.watchpost.core

/** One channel mode: a layout of resolution SLOTS. Each slot belongs
 *  either to the analog (`AnalogCap`) or digital (`DigitalCap`) pool; a
 *  group carries `count` identical slots of one resolution. */
data class ChannelMode(
    val id: Int,
    val analog: List<Group>,
    val digital: List<Group>,
    /**
     * The mode's playback value: `DigitalCapPlay`, else `AnalogCapPlay`,
     * else 0.
     */
    val playback: Int,
) {
    data class Group(val count: Int, val resolution: String)

    /** Total slot count across both pools. */
    val channels: Int
        get() = (analog.map { it.count } + digital.map { it.count }).sum()

    companion object {
        // Device key suffix to display label; a pool's key is its prefix
        // followed by the suffix.
        internal val resolutions: List<Pair<String, String>> = listOf(
            "4K" to "4K", "5MChn" to "5M", "4M" to "4M", "3MChn" to "3M",
            "WUXGAChn" to "WUXGA", "1080P" to "1080P", "960PChn" to "960P",
            "720P" to "720P", "WSVGA" to "WSVGA", "960H" to "960H",
            "D1" to "D1", "HD1" to "HD1", "CIF" to "CIF",
            "4K_N" to "4K_N", "5M_N" to "5M_N", "4M_N" to "4M_N",
            "3M_N" to "3M_N", "1080N" to "1080N", "720N" to "720N",
        )

        // Groups follow the order of resolutions, not the device's key order. A missing, zero or
        // negative count gives no group; AnalogCap1080P = 4 gives Group(4, "1080P").
        private fun groups(json: JSONValue, prefix: String): List<Group> =
            resolutions.mapNotNull { (key, label) ->
                json["$prefix$key"]?.int?.takeIf { it > 0 }?.let { Group(it, label) }
            }

        fun of(id: Int, json: JSONValue): ChannelMode? {
            val analog = groups(json, "AnalogCap")
            val digital = groups(json, "DigitalCap")
            // A mode with no slots in either pool is dropped.
            if (analog.isEmpty() && digital.isEmpty()) return null
            // The digital pool's playback value wins; the analog one is the fallback.
            val playback = json["DigitalCapPlay"]?.int ?: json["AnalogCapPlay"]?.int ?: 0
            // With analog 4×1080P and digital 2×4M, channels is 6.
            return ChannelMode(id, analog, digital, playback)
        }
    }
}
