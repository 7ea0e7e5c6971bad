package com.melvinor.watchpost.core

/** The shared surface of a map pin, whether a single device or a stack. */
interface MapPinMarker {
    val id: String
    val kind: DeviceKind?
    val health: PlaceHealth
    val ringSeverity: EventRingSeverity?
    val members: List<String>
    val subjects: List<PlaceSubject>   // exactly one subject ⇒ device pin
    val isGhost: Boolean
    val isStack: Boolean
    /**
     * Device versus stack follows subject count; channel is null for stacks and for an empty
     * subject list.
     */
    val isDevice: Boolean get() = subjects.size == 1
    val channel: Int? get() = if (subjects.size == 1) subjects[0].channel else null
}
