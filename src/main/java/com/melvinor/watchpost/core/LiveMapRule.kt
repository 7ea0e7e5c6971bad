package com.melvinor.watchpost.core

/**
 * The test frames on the map — the rule of the small frame over a cell.
 *
 * The map is not navigation, those frames are not the live view either; they
 * do not count towards the dock.
 */
object LiveMapRule {
    /**
     * canDock refuses a fifth entry: with three docked it passes, with four it fails.
     */
    const val DOCK_CAPACITY = 4

    /** Where a tap goes. */
    fun action(asleep: Boolean, listed: List<Int>, shown: List<Int>): LiveMapAction = when {
        // An empty list wins over asleep, so a sleeping camera with no channels gives Empty, not
        // Wake.
        listed.isEmpty() -> LiveMapAction.Empty
        // Asleep wakes every listed channel, whatever `shown` holds.
        asleep -> LiveMapAction.Wake(channels = listed)
        else -> when (shown.size) {
            // Awake with nothing shown also ends as Empty.
            0 -> LiveMapAction.Empty
            // One shown channel skips the chooser.
            1 -> LiveMapAction.Preview(channel = shown[0])
            else -> LiveMapAction.Choose(channels = shown)
        }
    }

    /** The toggle of a channel in the tray around the map. */
    fun channelAction(channel: Int, shown: Boolean): LiveMapAction =
        if (shown) LiveMapAction.Preview(channel = channel) else LiveMapAction.Wake(channels = listOf(channel))

    /** Every channel of the camera is a switch here. */
    fun channelRows(listed: List<Int>, shown: Set<Int>, pinned: Set<Int>): List<LiveMapChannelRow> =
        listed.map { number -> LiveMapChannelRow(number = number, isShown = number in shown, hasPin = number in pinned) }

    /** The live view takes as many as four, and each one only once. */
    fun <Ref> canDock(ref: Ref, dock: List<Ref>): Boolean = dock.size < DOCK_CAPACITY && ref !in dock

    /** A video without a placed frame has nothing to show. */
    fun canShow(placed: Int): Boolean = placed > 0

    /** Whether the channels are listed one by one — only when there is more than one. */
    fun listsChannels(listed: Int): Boolean = listed > 1

    /**
     * Whether the ghost frame is drawn at the place.
     * `inLive` — the video is in the live view, and its frame has no ghost.
     */
    fun showsGhost(inLive: Boolean, hasPlace: Boolean, showsAll: Boolean): Boolean = showsAll && !inLive && hasPlace
}
