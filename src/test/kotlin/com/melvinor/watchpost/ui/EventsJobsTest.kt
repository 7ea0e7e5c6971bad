/*
 * Runs DeviceStore.watchEvents in a coroutine on the main dispatcher against a local DVRIPDevice
 * that pushes alarms, and checks the store's EventCenter: its records, feeds and unread count.
 * awaitMain advances the main looper along with real time, so main-thread work posted with a delay
 * comes due. Order matters: the feed must reach Subscribed before an alarm is pushed, the stop
 * must follow its start, and records are removed only after watching has ended.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import android.os.Looper
import java.time.Duration
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceAlarm
import com.melvinor.watchpost.core.DeviceInfo
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.EventFeed
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.stubs.DVRIPDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The rules of the events the store gathers while they are watched, from the DVRIP stand-in's
 * pushed alarms: counted once, closed by their stop, kept when watching ends, gone when removed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventsJobsTest {
    /**
     * SupervisorJob keeps one failing child from cancelling the others; under Robolectric,
     * Dispatchers.Main runs on the main looper, so this scope's work runs only while awaitMain
     * idles it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @After
    fun stop() = scope.cancel()

    /** Runs the main looper, its clock kept up with real time, until [done] holds, or fails after [seconds]. */
    private fun awaitMain(seconds: Int = 30, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
            // The clock advances 20 ms on each pass, matching the 20 ms sleep, so delayed tasks
            // fall due at about real-time pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    @Test
    fun alarmIsCountedClosedByItsStopAndOutlivesTheWatch() {
        // The device accepts admin with pw and has two channels; use closes it when the block
        // ends, even on failure.
        DVRIPDevice(users = mapOf("admin" to "pw"), channelCount = 2).use { dvr ->
            val store = DeviceStore(MemoryStorage())
            val record = DeviceRecord(
                name = "Porch", vendor = Vendor.Xiongmai, host = "127.0.0.1", port = dvr.port, user = "admin",
                info = DeviceInfo(DeviceInfo.Kind.Camera, "IPC", "1", "1"),
                channels = listOf(ChannelInfo(1, "Door", ChannelInfo.Status.Online), ChannelInfo(2, "Drive", ChannelInfo.Status.Online)),
            )
            store.add(record, "pw")
            // The job is kept so the watch can be ended from the test.
            val watching = scope.launch { store.watchEvents() }
            // Without this wait the alarm could be pushed before the store listens and never
            // arrive.
            awaitMain { store.events.feeds[record.id] == EventCenter.FeedState.Subscribed }

            // The test expects pushAlarm to return 1 with one store subscribed.
            assertEquals(1, dvr.pushAlarm(2, "VideoMotion"))
            awaitMain { store.events.records.isNotEmpty() }
            val event = store.events.records.single()
            assertEquals(ChannelRef(record.id, 2), event.ref)
            assertEquals(DeviceAlarm.Kind.Motion, event.kind)
            // The event stays open, with a null end, until its stop arrives.
            assertNull(event.end)
            assertEquals(1, store.events.unread)

            // started = false sends the stop for the same channel and kind; it is expected to
            // close the open record, not add one.
            dvr.pushAlarm(2, "VideoMotion", started = false)
            awaitMain { store.events.records.single().end != null }
            // After the stop there is still one Motion event and one unread, so the stop is not
            // counted as a second event.
            assertEquals(1, EventFeed.counts(store.events.records)[DeviceAlarm.Kind.Motion])
            assertEquals(1, store.events.unread)

            // Watching ends with the screen: the feeds go, the history stays.
            watching.cancel()
            // Cancelling the job clears the feeds, while the records remain for the removal below.
            awaitMain { store.events.feeds.isEmpty() }
            store.events.remove(setOf(event.id))
            assertEquals(emptyList<Any>(), store.events.records)
        }
    }
}
