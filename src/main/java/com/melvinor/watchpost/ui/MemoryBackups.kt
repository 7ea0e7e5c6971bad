/*
 * Holds configuration backups in memory under a "device/folder" key, each named from its save
 * date. save picks a free name, list reads the date back from that name, and load finds a value by
 * the entry's folder and name.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.JSONValue

/** Keeps backups in memory, one map of names to values per device and folder. */
class MemoryBackups : ConfigBackups {
    private val kept = mutableMapOf<String, MutableMap<String, JSONValue>>()
    override fun save(device: String, folder: String, value: JSONValue, date: Long): ConfigBackups.Entry {
        val store = kept.getOrPut("$device/$folder") { mutableMapOf() }
        // Suffix the date until the name is free in this folder.
        var name = "$date"
        var i = 1
        // If "500" is already taken, the next save is named "500-1", then "500-2".
        while (name in store) { name = "$date-${i++}" }
        store[name] = value
        return ConfigBackups.Entry(folder, name, date)
    }
    /**
     * The date is parsed from the text before '-', so "500-2" lists as 500. Entries come newest
     * first, and an unknown folder gives an empty list.
     */
    override fun list(device: String, folder: String): List<ConfigBackups.Entry> =
        (kept["$device/$folder"] ?: emptyMap<String, JSONValue>()).keys.map { name ->
            ConfigBackups.Entry(folder, name, name.substringBefore('-').toLong())
        }.sortedByDescending { it.date }
    /**
     * Joins the per-folder lists of every key under this device.
     */
    override fun list(device: String): List<ConfigBackups.Entry> =
        kept.keys.filter { it.startsWith("$device/") }.flatMap { key ->
            list(device, key.substringAfter('/'))
        }
    override fun load(device: String, entry: ConfigBackups.Entry): JSONValue? =
        kept["$device/${entry.folder}"]?.get(entry.name)
    override fun deleteAll() {
        kept.clear()
    }
}
