package com.melvinor.watchpost.core

import kotlin.time.Clock

/** Platform wall-clock in seconds since the epoch — what the standing math compares against; injectable
 *  (`now` on [InboxRules]) wherever the math is tested. */
fun currentTime(): Double = Clock.System.now().toEpochMilliseconds() / 1000.0

/** The relationship rules and the letter projection. */
object InboxRules {
    /** What a delivery signal says about an invitation letter, or null when not meaningful —
     *  see [InviteLetterState]. Outgoing invites only. */
    fun letter(item: InboxItem): InviteLetterState? {
        // Only outgoing invites have a letter; parcels and incoming items give null.
        if (item.direction != InboxDirection.Outgoing || item.kind != EnvelopeKind.Invite) return null
        return when (item.mail) {
            // With no signal, an open invite reads NotSent and a closed one gets no letter state.
            null -> if (item.status.isOpen) InviteLetterState.NotSent else null
            InboxMail.Accepted, InboxMail.Sent -> InviteLetterState.Sent
            InboxMail.Delayed -> InviteLetterState.Delayed
            InboxMail.Delivered -> InviteLetterState.Delivered
            // Every failure signal collapses into Bounced.
            InboxMail.Bounced, InboxMail.Complained, InboxMail.Failed -> InviteLetterState.Bounced
        }
    }

    /** Whether re-issuing this invite makes sense: a pending, still-live outgoing invitation. */
    fun canResend(item: InboxItem, now: Double = currentTime()): Boolean =
        item.direction == InboxDirection.Outgoing && item.kind == EnvelopeKind.Invite &&
            item.status == InboxStatus.Pending && item.expires > now

    /** Derive an item's standing from status, direction, kind, expiry and the granted invite ids alone;
     *  the delivery signal is never consulted. `granted` is the invite ids for which this device has
     *  produced a proof. */
    fun standing(
        item: InboxItem,
        granted: Set<String> = emptySet(),
        now: Double = currentTime(),
    ): InboxStanding {
        val incoming = item.direction == InboxDirection.Incoming
        val invite = item.kind == EnvelopeKind.Invite

        // Declined, Revoked and Expired map directly from status, and expiry is not checked for
        // them.
        return when (item.status) {
            InboxStatus.Declined -> InboxStanding.Declined
            InboxStatus.Revoked -> InboxStanding.Revoked
            InboxStatus.Expired -> InboxStanding.Expired
            InboxStatus.Pending, InboxStatus.Opened ->
                when {
                    // This check runs first, so any open item at or past expiry reads Expired
                    // whatever its direction. It matches canResend's strict expires > now.
                    item.expires <= now -> InboxStanding.Expired

                    // Any open incoming item, invite or parcel, is new.
                    incoming -> InboxStanding.New

                    // Incoming items were handled above, so only outgoing items reach this point.
                    invite -> InboxStanding.Waiting

                    item.status == InboxStatus.Opened -> InboxStanding.ParcelReceived

                    else -> InboxStanding.ParcelWaiting
                }

            // Accepted items ignore expiry; acceptance stands even after the expiry time.
            InboxStatus.Accepted ->
                when {
                    incoming ->
                        if (invite) InboxStanding.Accepted else InboxStanding.Added

                    // With the default empty granted set, every accepted outgoing invite is
                    // GrantDue and counts toward the badge.
                    invite ->
                        if (granted.contains(item.id)) InboxStanding.Granted else InboxStanding.GrantDue

                    else -> InboxStanding.ParcelReceived
                }
        }
    }

    /** The badge — the number of items whose standing needs action. */
    fun badge(
        items: List<InboxItem>,
        granted: Set<String> = emptySet(),
        now: Double = currentTime(),
    ): Int = items.count { standing(it, granted, now).needsAction }
}
