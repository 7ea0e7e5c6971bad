/*
 * Contract for saving and loading JSON values per device, grouped by folder and stamped with a
 * date.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.JSONValue

interface ConfigBackups {
    class Entry(
        val folder: String,
        val name: String,
        val date: Long,
    )

    fun list(device: String): List<Entry>

    fun list(device: String, folder: String): List<Entry>

    fun save(device: String, folder: String, value: JSONValue, date: Long): Entry

    /**
     * The result is nullable, so callers must handle an entry that yields no value.
     */
    fun load(device: String, entry: Entry): JSONValue?

    fun deleteAll()
}
