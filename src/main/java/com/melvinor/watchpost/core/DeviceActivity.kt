package com.melvinor.watchpost.core

/**
 * What the device is actually doing
 *
 *  - [State.RegistryOnly]: the device is not live; it is only kept in the list.
 *  - [State.Asleep]: the device is live and has listed channels, but none of them is shown.
 *  - [State.Awake]: otherwise; only in this state the device is connected ([connects]).
 *
 * [vendorHasEvents]: whether the vendor delivers events at all.
 *
 * [eventsWhenHidden]: whether events are still received while no channel is shown.
 *
 * [listensToEvents] is derived from the [state]: while asleep only if both [vendorHasEvents] and
 * [eventsWhenHidden] hold, never when registry-only, and as [vendorHasEvents] when awake.
 * Equality and hash only consider [state] and [listensToEvents].
 */
public data class DeviceActivity(
    val inLive: Boolean,
    val listedChannels: Int,
    val shownChannels: Int,
    val vendorHasEvents: Boolean,
    val eventsWhenHidden: Boolean
) {
    /** How far the device is engaged. */

    public enum class State {
        RegistryOnly,
        Asleep,
        Awake,
    }

    /**
     * Order matters: a non-live device is RegistryOnly whatever its channel counts. A live device
     * with zero listed channels is Awake, not Asleep.
     */
    val state: State = when {
        // Not live: there is no connection
        !inLive -> State.RegistryOnly
        // Live with listed channels, but none of them shown
        listedChannels > 0 && shownChannels == 0 -> State.Asleep
        else -> State.Awake
    }

    public val connects: Boolean get() = state == State.Awake

    /** Whether events from the device are received in the current [state]. */

    public val listensToEvents: Boolean

    /**
     * This block must stay below the state initializer, because properties and init blocks run in
     * source order.
     */
    init {
        var listens = vendorHasEvents
        when (state) {
            // Asleep: events only if the vendor has them and they are kept while hidden.
            State.Asleep ->
                if (vendorHasEvents && eventsWhenHidden) listens = true else listens = false

            // Registry only: no events.
            State.RegistryOnly -> listens = false
            State.Awake -> Unit
        }
        // Awake keeps the raw vendorHasEvents.
        listensToEvents = listens
    }

    /**
     * Channel counts and raw flags are ignored here. Two live activities, one showing 1 of 3
     * channels and one showing 2 of 5, compare equal if their event listening matches.
     */
    override fun equals(other: Any?): Boolean =
        other is DeviceActivity && other.state == state && other.listensToEvents == listensToEvents

    /**
     * This uses the same two fields as equals, so equal activities hash alike.
     */
    override fun hashCode(): Int = state.hashCode() * 31 + listensToEvents.hashCode()

    public companion object {

        /** Events can be kept while hidden only for a live device whose vendor has events. */
        public fun canKeepEventsWhenHidden(inLive: Boolean, vendorHasEvents: Boolean): Boolean = inLive && vendorHasEvents
    }
}
