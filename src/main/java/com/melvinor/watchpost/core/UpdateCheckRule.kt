package com.melvinor.watchpost.core

/**
 * When to ask the release feed for a new version. A clock that went backwards also makes a
 * check due.
 */
object UpdateCheckRule {
    const val INTERVAL = 22.0 * 3600

    /** `last` is the time of the previous check; absent on the first run. */
    fun isDue(last: Double?, now: Double): Boolean =
        last == null || now - last >= INTERVAL || last > now

    /** A release the user has not been shown; a seen version stops being mentioned. */
    fun announces(update: ReleaseFeed.Update, seen: ReleaseVersion?): Boolean =
        seen == null || update.version > seen
}
