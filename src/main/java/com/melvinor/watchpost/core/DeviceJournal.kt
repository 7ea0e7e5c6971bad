package com.melvinor.watchpost.core

/** The device connection journal; lines go to the attached [JournalSink]. */
class DeviceJournal {

    private var sink: JournalSink? = null
    private val lock = PlatformLock()

    /** Attaches [sink] and logs a start line with [label]. */
    fun start(sink: JournalSink, label: String) {
        // The sink is swapped under the lock so that log and flush always read a whole reference.
        lock.withLock { this.sink = sink }
        log("-", "start: $label")
    }

    private var nextID: Int = 0
    /**
     * Ids start at 1, and each call returns a new one, even across threads.
     */
    internal fun connectionID(): Int = lock.withLock { ++nextID }

    fun log(host: String, text: String) {
        // The write happens outside the lock, so a slow sink doesn't block other callers. A line
        // may still reach a sink that start has just replaced.
        val sink = lock.withLock { this.sink }
        sink?.write(host, text)
    }

    fun flush() {
        val sink = lock.withLock { this.sink }
        sink?.flush()
    }

    companion object {
        /** Days of journal history kept. */
        const val keepDays: Int = 14

        /** The app-wide journal. */
        val shared: DeviceJournal = DeviceJournal()

        /**
         * One-line summary of an event payload: its name, then the action,
         * channel (1-based), stream type and file name when present.
         */
        internal fun summary(json: JSONValue): String {
            val name = json["Name"]?.string.orEmpty()
            // A payload without a Name gives an empty summary.
            if (name.isEmpty()) return ""
            val parts = mutableListOf(name)
            val body = json[name]
            if (body is JSONValue.Object) {
                body["Action"]?.string?.let { parts.add(it) }
                // Without a Parameter object, Channel and the other fields are read from the body
                // itself.
                val param = body["Parameter"] as? JSONValue.Object ?: body
                (param["Channel"] as? JSONValue.Number)?.let { parts.add("ch${it.value.toInt() + 1}") }
                param["StreamType"]?.string?.let { parts.add(it) }
                param["FileName"]?.string?.let { parts.add(it) }
            }
            return parts.joinToString(" ")
        }
    }
}
