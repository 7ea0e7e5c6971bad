package com.melvinor.watchpost.core

/**
 * What an item is to its holder — derived, never wired: see [InboxRules.standing]. The badge counts
 * [needsAction] states only.
 */
enum class InboxStanding {
    // an open item (incoming)
    New,

    // an accepted invitation (incoming)
    Accepted,

    // an accepted parcel (incoming)
    Added,

    // an open invitation (outgoing)
    Waiting,

    // an accepted invitation still owing the proof (outgoing)
    GrantDue,

    // an accepted invitation with proof produced (outgoing)
    Granted,

    // a pending parcel (outgoing)
    ParcelWaiting,

    // an opened or accepted parcel (outgoing)
    ParcelReceived,

    // the relationship's terminal states:

    Declined,

    Revoked,

    Expired,
    /**
     * Accepted, Added, Waiting, Granted and the parcel states neither need action nor count as
     * closed.
     */
    ;

    /** An explicit member action is owed right now. This predicate is the badge (`badge`). */
    val needsAction: Boolean
        get() = this == New || this == GrantDue

    /** The relationship is over: declined, revoked or expired. */
    fun isClosed(): Boolean = this == Declined || this == Revoked || this == Expired
}
