package com.melvinor.watchpost.core

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Body chunk callback — counts every received byte and forwards
 * the buffer through the splitter, emitting each completed alert
 * subtree to the collector.
 */
internal class AlertsStatusFeed(
    private val received: Ref.IntRef,
    private val splitter: HikvisionAlertSplitter,
    private val collector: FlowCollector<XMLTree>,
) {
    suspend operator fun invoke(bytes: ByteArray) {
        received.element += bytes.size
        for (byte in bytes) {
            // Bytes go in one at a time, so one chunk may complete several subtrees or none.
            splitter.feed(byte)?.let { collector.emit(it) }
        }
    }

}
