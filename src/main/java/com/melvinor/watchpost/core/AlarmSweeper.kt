package com.melvinor.watchpost.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.Duration.Companion.seconds

/** The 1 s latch sweeper coroutine — expires the latch under the lock
 *  and emits every alarm it releases. */
internal class AlarmSweeper(
    private val lock: PlatformLock,
    private val producer: ProducerScope<AlarmFeed>,
    private val latch: HikvisionAlertLatch,
) {
    suspend fun sweep(scope: CoroutineScope) {
        while (scope.isActive) {
            // The wait comes first, so the first expiry runs one second after start; the loop ends
            // once the scope is cancelled.
            delay(1.seconds)
            // Only the expiry runs under the lock; the released alarms are sent after it is
            // dropped.
            lock.withLock { latch.expire() }
                .forEach { producer.send(AlarmFeed.Alarm(it)) }
        }
    }

}
