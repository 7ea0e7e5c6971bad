package com.melvinor.watchpost.core

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Collector for the alert stream's trees:
 *
 *  • The synthetic `"open"` tree → emit `AlarmFeed.Subscribed` and
 *    reset the reconnect backoff.
 *  • Any other tree → parse via `HikvisionAlert.parse` and feed it
 *    through the latch under the lock. When the latch returns an
 *    alarm, emit it.
 *  • A tree that doesn't parse → drop.
 */
internal class HikvisionAlarmCollector(
    private val scope: ProducerScope<AlarmFeed>,
    private val backoff: Ref.DoubleRef,
    private val lock: PlatformLock,
    private val latch: HikvisionAlertLatch,
) : FlowCollector<XMLTree> {
    override suspend fun emit(value: XMLTree) {
        if (value.name == "open") {
            scope.send(AlarmFeed.Subscribed)
            // Each successful open sets the shared reconnect backoff back to 2.0.
            backoff.element = 2.0
            return
        }
        val alert = HikvisionAlert.parse(value) ?: return
        // The sweeper shares this latch, so feeding takes the same lock; the send happens after it
        // is released, so a suspended send never holds the lock.
        val alarm = lock.withLock { latch.feed(alert) }
        if (alarm != null) scope.send(AlarmFeed.Alarm(alarm))
    }

}
