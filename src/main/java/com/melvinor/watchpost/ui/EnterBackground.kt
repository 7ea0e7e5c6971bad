package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.DVRIPClient
import com.melvinor.watchpost.core.DeviceJournal
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Background rundown: cancels and joins the running jobs, waits up to three
 * seconds for open DVRIP sessions to close on their own, then closes whatever
 * is still open and records it in the journal.
 */
internal class EnterBackground(
    private val jobs: List<Job>,
    private val store: DeviceStore,
) {
    suspend operator fun invoke() {
        // Phase 1 — stop the running jobs and wait until each has finished.
        for (j in jobs) j.cancelAndJoin()

        // Phase 2 — give the sessions those jobs were using time to close.
        coroutineScope {
            val limit = 3.seconds
            var waited = Duration.ZERO
            // Polls every 100 ms, at most 30 times. It stops early once no session is open or the
            // app is foregrounded.
            while (DVRIPClient.openCount > 0 && waited < limit && store.inBackground) {
                delay(100.milliseconds)
                // Counts only sleep time, so wall time can run past three seconds.
                waited += 100.milliseconds
            }

            // Back in the foreground meanwhile: leave the sessions alone.
            if (!store.inBackground) return@coroutineScope

            // Sessions still open at the deadline are closed here.
            val leftover = DVRIPClient.openCount
            if (leftover > 0) {
                DVRIPClient.closeAll()
            }
            // Logged even when nothing was left open. leftover is read before closeAll, so it
            // reports the count at the deadline.
            DeviceJournal.shared.log("-", "background: sessions closed ($leftover were still open)")
            DeviceJournal.shared.flush()
        }
    }
}
