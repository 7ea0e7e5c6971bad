/*
 * A destination that takes text for a given host and has a separate flush call.
 */
package com.melvinor.watchpost.core

interface JournalSink {
    fun write(host: String, text: String)
    fun flush()
}
