/*
 * Drives the archive and events screens in a Robolectric Compose host. Each test builds a
 * DeviceStore on MemoryStorage that connects to a local DVRIPDevice holding recordings or pushing
 * alarms, then composes a screen with LocalStore pointing at that store. storeWith adds one
 * recorder with a single online channel, and showArchive composes the archive around a freshly
 * remembered ArchiveModel. The default time zone is forced to UTC before each test and put back
 * after it, so the days built by local() line up with the epoch seconds the screens report.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceAlarm
import com.melvinor.watchpost.core.DeviceInfo
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.EventFeed
import com.melvinor.watchpost.core.EventRecord
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.stubs.DVRIPDevice
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The archive and events screens as the tabs compose them, behind the archive's licence gate:
 * the real store on memory storage against the DVRIP stand-in.
 */
@RunWith(RobolectricTestRunner::class)
// A phone's screen, so the archive's panes have the room they have on one.
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class ArchiveScreenTest {
    /**
     * Hosts the composed content in a plain ComponentActivity, which tests reach through
     * compose.activity and setContent.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Read when the test instance is built, before phoneInUTC runs, so restore puts back the
     * runner's own zone.
     */
    private val zone = TimeZone.getDefault()

    /**
     * Under UTC, local midnight and epoch() agree: local(9, 0) becomes the same second the archive
     * reports as the start of 9 May.
     */
    @Before
    fun phoneInUTC() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @After
    fun restore() = TimeZone.setDefault(zone)

    /**
     * Every time here falls in May 2024; only day, hour, minute and second vary.
     */
    private fun local(day: Int, hour: Int, minute: Int = 0, second: Int = 0) = LocalDateTime.of(2024, 5, day, hour, minute, second)
    /**
     * Converts at offset zero to a Double, the form in which ArchiveModel.day and player.time are
     * compared with a tolerance.
     */
    private fun epoch(t: LocalDateTime) = t.toEpochSecond(ZoneOffset.UTC).toDouble()

    /**
     * kind defaults to Recorder so the store treats the device as one with an archive; the
     * record's port is the DVRIPDevice's, so the store talks to that local device.
     */
    private fun storeWith(dvr: DVRIPDevice, kind: DeviceInfo.Kind = DeviceInfo.Kind.Recorder): Pair<DeviceStore, String> {
        val store = DeviceStore(MemoryStorage())
        val record = DeviceRecord(
            name = "Yard NVR", vendor = Vendor.Xiongmai, host = "127.0.0.1", port = dvr.port, user = "admin",
            info = DeviceInfo(kind, "NVR", "1", "1"), channels = listOf(ChannelInfo(1, "Gate", ChannelInfo.Status.Online)),
        )
        // "pw" matches the admin password each DVRIPDevice in this class is built with, so sign-in
        // succeeds.
        store.add(record, "pw")
        return store to record.id
    }

    /** The archive screen over [store], its model asked to open [request] as the events tab asks it. */
    private fun showArchive(store: DeviceStore, request: ArchiveRequest?): () -> ArchiveModel {
        // Filled in during composition, so it stays null until setContent has composed once; the
        // returned getter's !! relies on being called after that.
        var model: ArchiveModel? = null
        compose.setContent {
            val scope = rememberCoroutineScope()
            // remember keeps one ArchiveModel across recompositions, and request is set only when
            // it is created; eventOpensItsRecording later finds it cleared.
            val shown = remember { ArchiveModel(scope).also { it.request = request } }
            // An AppHost with no overrides, so Downloads gets the interface's default behaviour.
            val downloads = remember { Downloads(object : AppHost {}, scope) }
            model = shown
            CompositionLocalProvider(LocalStore provides store) {
                ArchiveScreen(shown, downloads, true, {})
            }
        }
        return { model!! }
    }

    /**
     * Polls up to 30 seconds until some node carries the text; on timeout waitUntil throws and
     * fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun emptyDayShowsTheEmptyState() {
        DVRIPDevice(users = mapOf("admin" to "pw"), recorder = true).use { dvr ->
            dvr.addRecording(1, local(9, 10), local(9, 10, 0, 5))
            val (store, id) = storeWith(dvr)
            val model = showArchive(store, ArchiveRequest(ChannelRef(id, 1), epoch(local(12, 10))))
            waitFor(S.noRecordingsOn(S.dayShort(Triple(2024, 5, 12))))
            compose.onNode(hasText(S.daysHaveDots)).assertExists()

            // The way out goes to the nearest day that has recordings.
            waitFor(S.goTo(S.dayShort(Triple(2024, 5, 9))))
            compose.onNode(hasText(S.goTo(S.dayShort(Triple(2024, 5, 9))))).performClick()
            // Switching days loads its files asynchronously; once they arrive, day must be
            // midnight of 9 May, not the requested 12th.
            compose.waitUntil(30_000) { model().allFiles.isNotEmpty() }
            assertEquals(epoch(local(9, 0)), model().day, 0.0)
        }
    }

    @Test
    fun eventOpensItsRecording() {
        // The event runs 14:00:12 to 14:00:15 on 3 May, inside the second recording (14:00:00 to
        // 14:00:20); the recording on the 1st gives the archive another day to pick from.
        DVRIPDevice(users = mapOf("admin" to "pw"), recorder = true).use { dvr ->
            dvr.addRecording(1, local(1, 9), local(1, 9, 0, 5))
            dvr.addRecording(1, local(3, 14, 0, 0), local(3, 14, 0, 20), 'M')
            val (store, id) = storeWith(dvr)
            val event = EventRecord(deviceID = id, channel = 1, event = "VideoMotion", begin = epoch(local(3, 14, 0, 12)), end = epoch(local(3, 14, 0, 15)))
            // What the events tab hands the archive for a row.
            val model = showArchive(store, ArchiveRequest(store.archiveRef(event), EventFeed.archiveTime(event)))
            // Player time is set only once the recording has been opened, so it marks that the
            // request has been carried out.
            compose.waitUntil(30_000) { model().player.time != null }
            assertEquals(ChannelRef(id, 1), model().ref)
            assertEquals(epoch(local(3, 0)), model().day, 0.0)
            // The test expects a position of 14:00:07, five seconds before the event's begin,
            // within a one-second tolerance.
            assertEquals(epoch(local(3, 14, 0, 7)), model().player.time!!, 1.0)
            // Once opened, the request is cleared so it is not carried out again.
            assertEquals(null, model().request)
        }
    }

    @Test
    fun pushedAlarmShowsInTheEventsTab() {
        // A camera rather than a recorder: this test needs only the device's alarm push, not its
        // archive.
        DVRIPDevice(users = mapOf("admin" to "pw")).use { dvr ->
            val (store, id) = storeWith(dvr, DeviceInfo.Kind.Camera)
            compose.setContent {
                CompositionLocalProvider(LocalStore provides store) {
                    // As the app watches events while it is shown.
                    LaunchedEffect(Unit) { store.watchEvents() }
                    EventsScreen({})
                }
            }
            // The alarm is pushed only after the store's event center reports this device's feed
            // as Subscribed.
            compose.waitUntil(30_000) { store.events.feeds[id] == EventCenter.FeedState.Subscribed }
            dvr.pushAlarm(1, "VideoMotion")
            // The row's title is built from the motion kind with an empty second argument, the
            // form the test expects for this alarm.
            waitFor(S.eventTitle(DeviceAlarm.Kind.Motion, ""))
            compose.onNode(hasText(S.eventsNow)).assertExists()
            // glowing returns non-null for the channel that just alarmed.
            assertNotNull(store.events.glowing(ChannelRef(id, 1)))
            // The tab on screen reads them at once.
            compose.waitUntil(10_000) { store.events.unread == 0 }
        }
    }
}
