/*
 * Decides what an inbox row shows from an item and its standing: the badge count, the offered
 * actions, the status note, the counterpart name and whether the body is wanted. Every function is
 * stateless. actions reuses canRevoke for rows that are not New. badge passes the work to
 * InboxRules only when the inbox is offered and the user is signed in.
 */
package com.melvinor.watchpost.core

/**
 * Row policy for the inbox: badge count, offered actions, notes and the
 * counterpart shown for each item.
 */
object InboxAccess {
    /** Actions offered on an inbox row. */
    enum class Action { Accept, Decline, AddPackage, Revoke }

    /** Status notes shown on an inbox row. */
    enum class Note { AcceptInvite, AddPackage, Accepted, GrantDue, Waiting }

    fun badge(
        offered: Boolean, signedIn: Boolean, items: List<InboxItem>,
        granted: Set<String> = emptySet(), now: Double = currentTime(),
    ): Int = if (offered && signedIn) InboxRules.badge(items, granted, now) else 0

    /**
     * Only outgoing items in Waiting, ParcelWaiting or GrantDue can be revoked, so an incoming
     * item never can.
     */
    fun canRevoke(item: InboxItem, standing: InboxStanding): Boolean {
        if (item.direction != InboxDirection.Outgoing) return false
        return standing == InboxStanding.Waiting ||
            standing == InboxStanding.ParcelWaiting ||
            standing == InboxStanding.GrantDue
    }

    fun actions(item: InboxItem, standing: InboxStanding, packageReadable: Boolean): List<Action> =
        when {
            standing == InboxStanding.New && item.kind == EnvelopeKind.Invite ->
                listOf(Action.Accept, Action.Decline)
            // A New item that is not an invite gets AddPackage only when its package is readable,
            // so an unreadable one yields just Decline.
            standing == InboxStanding.New ->
                listOfNotNull(if (packageReadable) Action.AddPackage else null, Action.Decline)
            canRevoke(item, standing) -> listOf(Action.Revoke)
            else -> emptyList()
        }

    /**
     * ParcelWaiting falls to null, so it shows no note even though Revoke may still be offered.
     */
    fun note(item: InboxItem, standing: InboxStanding): Note? = when (standing) {
        InboxStanding.New -> if (item.kind == EnvelopeKind.Invite) Note.AcceptInvite else Note.AddPackage
        InboxStanding.Accepted -> Note.Accepted
        InboxStanding.GrantDue -> Note.GrantDue
        InboxStanding.Waiting -> Note.Waiting
        else -> null
    }

    /**
     * Outgoing rows show the recipient. Incoming rows show senderName, or item.from when the name
     * is null or empty.
     */
    fun counterpart(item: InboxItem, senderName: String?): String =
        if (item.direction == InboxDirection.Outgoing) item.to else senderName.orEmpty().ifEmpty { item.from }

    fun wantsBody(item: InboxItem): Boolean =
        item.kind == EnvelopeKind.Invite && (item.status.isOpen || item.status == InboxStatus.Accepted)

    fun offersInbox(centerConfigured: Boolean): Boolean = centerConfigured
}
