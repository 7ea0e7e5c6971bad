/*
 * Keeps an observable event history built from each device's alarm stream. run launches one
 * collector per event source plus a five-second clock ticker. Each feed item either updates that
 * device's FeedState or goes through add, where EventFeed decides whether the alarm is ignored,
 * begins an event or changes one. Each accepted change restarts a two-second debounce on the main
 * scope, and the encoded bytes are then written on a one-thread IO scope, so writes run one after
 * another. addSamples turns persistence off for the rest of the object's life.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.AlarmFeed
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceAlarm
import com.melvinor.watchpost.core.DeviceInfo
import com.melvinor.watchpost.core.DeviceRegistry
import com.melvinor.watchpost.core.EventFeed
import com.melvinor.watchpost.core.EventRecord
import com.melvinor.watchpost.core.nowSeconds
import com.melvinor.watchpost.core.platformIO
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Aggregates alarm subscriptions across all devices into a persisted event history. */
class EventCenter(private val storage: RegistryStorage) {

    /** Subscription health for one device's alarm channel. */
    sealed interface FeedState {
        data object Connecting : FeedState
        data object Subscribed : FeedState
        data class Failed(val reason: String) : FeedState
    }

    /** Event history; loaded at init, persisted after changes. */
    var records: List<EventRecord> by mutableStateOf(emptyList())
        private set

    /** Per-device alarm-feed health. */
    var feeds: Map<String, FeedState> by mutableStateOf(emptyMap())
        private set

    /** Events that started since the last [markRead]. */
    var unread: Int by mutableIntStateOf(0)
        private set

    /** Refreshed every few seconds so expired glows retract without a new event arriving. */
    private var clock: Double by mutableStateOf(nowSeconds())

    /**
     * Debounce jobs run on the main dispatcher, without a dispatch hop when already on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Serial IO lane for persistence writes. */
    private val writer = CoroutineScope(SupervisorJob() + platformIO.limitedParallelism(1))
    /**
     * Holds at most one pending debounce, because scheduleSave cancels the previous one before
     * launching.
     */
    private var saveJob: Job? = null
    private var store: DeviceStore? = null

    /** False once [addSamples] is used, so preview events are never persisted. */
    private var persist = true

    /**
     * Reads storage synchronously during construction, so records are filled before the first
     * frame reads them.
     */
    init {
        load()
    }

    /** Gives [add] access to the device list. */
    internal fun attach(store: DeviceStore) { this.store = store }

    /** Subscribes to every device's alarm feed until cancelled, refreshing the clock meanwhile. */
    suspend fun run(store: DeviceStore) {
        try {
            coroutineScope {
                launch {
                    // Ticks clock so glowing is recomputed and expired glows end even when no
                    // alarm arrives.
                    while (true) {
                        delay(5.seconds)
                        clock = nowSeconds()
                    }
                }
                // Each device is marked Connecting before its flow is collected. It stays that way
                // until a Subscribed or Disconnected item arrives. coroutineScope is not a
                // supervisor, so one collector throwing cancels the others and reaches the catch
                // below.
                for ((record, source) in store.eventSources) {
                    feeds = feeds + (record.id to FeedState.Connecting)
                    launch {
                        source.alarms().collect { handle(it, record.id) }
                    }
                }
                // Keeps the scope alive after all flows complete, so run ends only by cancellation
                // or failure.
                awaitCancellation()
            }
        } catch (e: Throwable) {
            // Clear feed state and persist pending changes before propagating.
            feeds = emptyMap()
            // Writes only if a debounce is still pending.
            flush()
            throw e
        }
    }

    private fun handle(item: AlarmFeed, deviceID: String) {
        when (item) {
            is AlarmFeed.Subscribed -> feeds = feeds + (deviceID to FeedState.Subscribed)
            is AlarmFeed.Disconnected -> feeds = feeds + (deviceID to FeedState.Failed(item.reason))
            is AlarmFeed.Alarm -> add(item.alarm, deviceID)
        }
    }

    /**
     * Without attach, devices is empty, so camera is null and isRecorder false. For an alarm on a
     * recorder's channel 3, the duplicate flag depends on whether the camera mapped to channel 3
     * has its own feed in the Subscribed state.
     */
    fun add(a: DeviceAlarm, deviceID: String) {
        val store = this.store
        val devices = store?.devices ?: emptyList()
        val camera = DeviceRegistry.camera(devices, ChannelRef(deviceID, a.channel))
        val isRecorder = devices.firstOrNull { it.id == deviceID }?.info?.kind == DeviceInfo.Kind.Recorder
        val (records, outcome) = EventFeed.add(
            a, deviceID,
            EventFeed.isDuplicate(a, isRecorder, camera != null && feeds[camera.id] == FeedState.Subscribed),
            this.records,
        )
        // An ignored alarm leaves records, unread and the save schedule untouched.
        if (outcome == EventFeed.Outcome.Ignored) return
        this.records = records
        // Only Began outcomes count as unread.
        if (outcome is EventFeed.Outcome.Began) unread += 1
        scheduleSave()
    }

    /** The open event behind a camera's glow, if any. */
    fun glowing(ref: ChannelRef): EventRecord? = EventFeed.glowing(ref, records, clock)

    fun markRead() { unread = 0 }

    /**
     * Unknown ids are ignored, and unread is not lowered.
     */
    fun remove(ids: Set<String>) {
        records = records.filterNot { it.id in ids }
        scheduleSave()
    }

    fun removeAll() {
        records = emptyList()
        unread = 0
        scheduleSave()
    }

    private fun load() {
        // If storage returns null, or decoding yields null, records stay empty.
        val decoded = storage.read()?.let { EventFeed.decode(it) } ?: return
        records = EventFeed.closingOpen(decoded)
    }

    private fun scheduleSave() {
        if (!persist) return
        saveJob?.cancel()
        // Three changes one second apart produce a single write two seconds after the last one.
        saveJob = scope.launch {
            delay(2.seconds)
            writeNow()
        }
    }

    /** Drops any pending debounce and writes now. */
    fun flush() {
        if (saveJob?.isActive != true) return
        saveJob?.cancel()
        writeNow()
    }

    private fun writeNow() {
        // Encoding happens before the launch, so later changes cannot alter the bytes being
        // written. A failing write is swallowed by runCatching.
        val bytes = EventFeed.encode(records)
        writer.launch {
            runCatching { storage.write(bytes) }
        }
    }

    /** Adds preview sample events for a device without persisting them. */
    fun addSamples(deviceID: String, channel: Int) {
        // Set before any add, so the scheduleSave calls inside add return at once.
        persist = false
        val now = nowSeconds()
        val samples = listOf(
            Sample(event = "VideoMotion", channel = channel, offset = -30.0, length = null),
            Sample(event = "VideoMotion", channel = channel, offset = -600.0, length = 14.0),
            Sample(event = "VideoBlind", channel = channel, offset = -3700.0, length = 40.0),
            Sample(event = "VideoMotion", channel = channel, offset = -5000.0, length = 9.0),
            Sample(event = "LocalAlarm", channel = 1, offset = -80000.0, length = 5.0),
            Sample(event = "StorageLowSpace", channel = 1, offset = -90000.0, length = null),
        )
        // Oldest samples go first (offset -90000 first). Each adds a start alarm and, when a
        // length is given, a stop alarm at t + length. A null length leaves the event without a
        // stop.
        for (s in samples.sortedBy { it.offset }) {
            val t = now + s.offset
            add(DeviceAlarm(s.event, s.channel, true, t), deviceID)
            if (s.length != null) add(DeviceAlarm(s.event, s.channel, false, t + s.length), deviceID)
        }
        // Re-sorted so the newest begin comes first.
        records = records.sortedByDescending { it.begin }
    }

    private class Sample(val event: String, val channel: Int, val offset: Double, val length: Double?)
}
