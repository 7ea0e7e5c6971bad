package com.melvinor.watchpost.core

/**
 * What a sensor does when it triggers: the notification methods (reactions) configured for an event.
 */
object HikvisionReactions {
    val list = listOf(JSONPathComponent.Key("EventTriggerNotificationList"))

    /** The settable reactions, in display order. */
    val known = listOf("center", "record", "email", "FTP", "beep", "monitorAlarm")

    /** Event → supported-reaction capability key in the `trigger-channels` tree. */
    private val capabilities = mapOf(
        "vmd" to "MotionDetectionTriggerCap", "tamperdetection" to "TamperDetectionTriggerCap",
        "videoloss" to "VideoLossTriggerCap", "diskfull" to "DiskfullTriggerCap",
        "diskerror" to "DiskerrorTriggerCap", "nicbroken" to "NicbrokenTriggerCap",
        "ipconflict" to "IpconflictTriggerCap", "illaccess" to "IllaccesTriggerCap",
        "recordingfailure" to "RecordExceptionTriggerCap"
    )

    /** The parsed reaction entries; empty when absent or not a list. */
    fun entries(trigger: JSONValue?): List<JSONValue> =
        trigger?.get(list)?.get("EventTriggerNotification")?.array.orEmpty()

    private fun method(entry: JSONValue) = entry["notificationMethod"]?.string ?: ""

    /**
     * dynVideoInputID is preferred over videoInputID.
     */
    private fun recorded(entry: JSONValue): Int? =
        entry["dynVideoInputID"]?.int ?: entry["videoInputID"]?.int

    /**
     * A "record" entry without an input id matches every channel.
     */
    private fun matches(entry: JSONValue, name: String, channel: Int) =
        if (method(entry) != name) false
        else if (name != "record" || channel <= 0) true
        else recorded(entry)?.let { it == channel } ?: true

    /** Whether `name` is configured; "record" is scoped to `channel` when it is positive. */
    fun has(trigger: JSONValue?, name: String, channel: Int) =
        entries(trigger).any { matches(it, name, channel) }

    /** The configured reactions outside [known], with their input channel when one is set. */
    fun others(trigger: JSONValue?, channel: Int): List<String> {
        val entries = entries(trigger)
        // A "record" entry for another channel lands here, labelled like "record 2".
        return entries.filterNot { entry ->
            known.any { matches(entry, it, channel) }
        }.map { entry ->
            val target = recorded(entry)
            if (target == null) method(entry) else "${method(entry)} $target"
        }
    }

    /**
     * A new list where exactly (name, scope) matches the requested state, keeping all other entries;
     * empty text when nothing remains.
     */
    fun setting(trigger: JSONValue?, name: String, on: Boolean, channel: Int, recorder: Boolean): JSONValue {
        // All matching entries are removed first, so turning a reaction on twice leaves one entry.
        val updated = entries(trigger).filterNot { matches(it, name, channel) }.toMutableList()
        if (on) updated += JSONValue.Object(buildMap<String, JSONValue> {
            put("id", JSONValue.Text(name))
            put("notificationMethod", JSONValue.Text(name))
            // "center" always gets a recurrence; other methods get one only when not a recorder.
            if (name == "center" || !recorder) put("notificationRecurrence", JSONValue.Text("beginning"))
            if (name == "record") {
                // Channels of zero or below are scoped to 1, giving id "record-1" that overwrites
                // the plain id.
                val scoped = maxOf(1, channel)
                put("id", JSONValue.Text("record-$scoped"))
                put(if (recorder) "dynVideoInputID" else "videoInputID", JSONValue.Number(scoped))
            }
        })
        // An empty list is written as empty text rather than an empty object.
        return if (updated.isEmpty()) JSONValue.Text("")
            else JSONValue.obj("EventTriggerNotification" to updated)
    }

    /**
     * The reactions this event can drive on this device, from the `trigger-channels` capability tree;
     * null when the event is unknown or the tree lacks its cap.
     */
    fun supported(triggersCap: XMLTree?, event: String): List<String>? {
        val cap = capabilities[event.lowercase()] ?: return null
        val node = triggersCap?.child(cap) ?: return null
        val isSupport = mapOf("center" to "isSupportCenter", "record" to "isSupportRecord", "email" to "isSupportEmail",
            "FTP" to "isSupportFTP", "beep" to "isSupportBeep", "monitorAlarm" to "isSupportMonitorAlarm")
        // Only a flag whose text is exactly "true" counts; missing flags exclude the reaction.
        return known.filter { node.text(isSupport[it].orEmpty()) == "true" }
    }

    /** Whether the `trigger-channels` cap carries an entry at all for this event. */
    fun hasEvent(triggersCap: XMLTree?, event: String): Boolean? {
        // Null means no tree to check, unlike false, which means the event has no cap.
        if (triggersCap == null) return null
        val cap = capabilities[event.lowercase()] ?: return null
        return triggersCap.child(cap) != null
    }
}
