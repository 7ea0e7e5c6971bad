package com.melvinor.watchpost.core

/** A named block on the device, of a [kind], shown under a [group]. */
data class XiongmaiBlock(
    val name: String,
    val kind: Kind,
    val title: String,
    val group: Group,
) {
    /**
     * Blocks with the same name share an id.
     */
    val id: String get() = name

    /** Whether this block may be written. */
    val isWritable: Boolean get() = kind == Kind.Config || kind == Kind.ChannelTitle

    enum class Kind { Config, Status, Ability, State, ChannelTitle }

    /**
     * For Record, Alarm, Channels and Abilities, the display title differs from the enum name.
     */
    enum class Group(val title: String) {
        System("System"),
        Record("Recording"),
        Alarm("Alarms"),
        Network("Network"),
        Channels("Channels and image"),
        Maintenance("Maintenance"),
        State("State"),
        Abilities("Capabilities"),
    }
}
