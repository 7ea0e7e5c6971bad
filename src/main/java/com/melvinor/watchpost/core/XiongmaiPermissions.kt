/*
 * Sorts permission keys into general keys and per-channel monitor and replay sets, and filters key
 * lists back against those sets. The of function builds the split from a flat key list. The keys
 * function reads it back: an available key is kept only if its channel is granted, or, when it has
 * no parsable channel suffix, if it is present in general.
 */
package com.melvinor.watchpost.core

data class XiongmaiPermissions(
    val general: Set<String> = emptySet(),
    val monitor: Set<Int> = emptySet(),
    val replay: Set<Int> = emptySet()
) {
    /**
     * Example: monitor = {1} keeps Monitor_1 and drops Monitor_2; a key with a channel is never
     * checked against general.
     */
    fun keys(available: List<String>): List<String> = available.filter { key ->
        val monitorChannel = channel(key, "Monitor_")
        if (monitorChannel != null) return@filter monitor.contains(monitorChannel)
        val replayChannel = channel(key, "Replay_")
        if (replayChannel != null) return@filter replay.contains(replayChannel)
        general.contains(key)
    }

    companion object {
        fun of(keys: List<String>): XiongmaiPermissions {
            val general = mutableSetOf<String>()
            val monitor = mutableSetOf<Int>()
            val replay = mutableSetOf<Int>()

            for (key in keys) {
                val monitorChannel = channel(key, "Monitor_")
                val replayChannel = channel(key, "Replay_")
                // Monitor_ is tested first; a key such as Monitor_x, whose suffix is not an
                // integer, goes to general.
                when {
                    monitorChannel != null -> monitor.add(monitorChannel)
                    replayChannel != null -> replay.add(replayChannel)
                    else -> general.add(key)
                }
            }

            return XiongmaiPermissions(general, monitor, replay)
        }

        /** every channel named by a Monitor_ or Replay_ key, sorted and without duplicates */
        fun channels(available: List<String>): List<Int> = available.mapNotNull { channel(it, "Monitor_") ?: channel(it, "Replay_") }
            .toSet().sorted()

        /** the channel-independent permissions */
        fun generalKeys(available: List<String>): List<String> =
            available.filter { channel(it, "Monitor_") == null && channel(it, "Replay_") == null }

        private fun channel(key: String, prefix: String): Int? {
            if (!key.startsWith(prefix)) return null
            // Returns null when the prefix is missing or the rest fails to parse; for example,
            // Replay_03 gives 3.
            return key.drop(prefix.length).toIntOrNull()
        }
    }
}
