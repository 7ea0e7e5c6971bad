package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.ArchiveClips
import com.melvinor.watchpost.core.ArchiveDay
import com.melvinor.watchpost.core.ArchiveFile
import com.melvinor.watchpost.core.ArchiveText
import com.melvinor.watchpost.core.ArchiveWindow
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceDateFormat
import com.melvinor.watchpost.core.DeviceInfo
import com.melvinor.watchpost.core.DeviceTimeZone
import com.melvinor.watchpost.core.PlatformClock
import com.melvinor.watchpost.core.RecordKind
import com.melvinor.watchpost.core.StorageState
import com.melvinor.watchpost.core.TimelineZoom
import com.melvinor.watchpost.core.nowSeconds
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Archive screen state. Owns the day's recording list and hands it to the [player].
 * The timeline zoom is a viewport over the day.
 */
class ArchiveModel(
    private val scope: CoroutineScope,
) {
    var request by mutableStateOf<ArchiveRequest?>(null)
    var ref by mutableStateOf<ChannelRef?>(null)
        private set
    /**
     * This starts as the phone's offset and is replaced by the recorder's on the first successful
     * load.
     */
    var offset by mutableStateOf(PlatformClock.utcOffset())
        private set
    var format by mutableStateOf(DeviceDateFormat())
        private set
    /** Local midnight of the browsed day, unix seconds. */
    var day by mutableStateOf(ArchiveDay.start(nowSeconds(), PlatformClock.utcOffset()))
        private set
    var allFiles by mutableStateOf<List<ArchiveFile>>(emptyList())
        private set
    var load by mutableStateOf<Load>(Load.Idle)
        private set
    /** The month the calendar shows, as ``(year, month)``. */
    var month by mutableStateOf(ArchiveDay.date(nowSeconds(), PlatformClock.utcOffset()).let { it.first to it.second })
        private set
    var recordDays by mutableStateOf(emptySet<Int>())
        private set
    var kinds by mutableStateOf(emptySet<RecordKind>())
        private set

    var zoom by mutableStateOf(TimelineZoom.Hour)
        private set
    var windowStart by mutableStateOf(day)
        private set
    /** A range the user dragged out on the bar, for export. ``null`` means the visible window. */
    var selection by mutableStateOf<ClosedFloatingPointRange<Double>?>(null)
    /** Storage figures for the viewed recorder; ``null`` until loaded or when unsupported. */
    var storage by mutableStateOf<StorageState?>(null)
        private set

    val player: ArchivePlayer = ArchivePlayer(scope)

    /** The day's recordings narrowed to the chosen kinds; the timeline renders from this. */
    val files: List<ArchiveFile>
        get() = ArchiveClips.filtered(allFiles, kinds)

    /**
     * Counts come from the unfiltered list, so each kind's total stays visible while filtered.
     */
    fun count(kind: RecordKind): Int = allFiles.count { it.kind == kind }

    private var openAt: Double? = null
    private var loadJob: Job? = null
    private var storageDevice: String? = null

    private var store: DeviceStore? = null

    fun select(ref: ChannelRef?, store: DeviceStore) {
        this.store = store
        // Reselecting the same channel does nothing once a load has started, loaded or failed;
        // only an idle model reloads. The store is still replaced first.
        if (ref == this.ref && load != Load.Idle) return
        this.ref = ref
        selection = null
        reload()
        loadStorage()
    }

    /** Open the archive on the day of the given time, starting playback there. */
    fun open(at: Double) {
        openAt = at
        select(at)
    }

    fun select(day: Double) {
        selection = null
        this.day = ArchiveDay.start(day, offset)
        month = ArchiveDay.date(this.day, offset).let { it.first to it.second }
        reload()
    }

    /** Step the calendar a whole month at a time, without changing the viewed day. */
    fun showMonth(by: Int) {
        month = ArchiveDay.month(month.first, month.second, by)
        // Only the calendar marks change; the viewed day and its recordings stay as they are.
        scope.launch { loadRecordDays() }
    }

    fun goToToday() = select(nowSeconds())

    /** Narrow to the given kinds. Empty shows everything, which is also the default. */
    fun showKinds(kinds: Set<RecordKind>) {
        this.kinds = kinds
        applyFilter(keepTime = true)
    }

    /**
     * Removing the last chosen kind leaves an empty set, which shows everything again.
     */
    fun toggleKind(kind: RecordKind) = showKinds(if (kind in kinds) kinds - kind else kinds + kind)

    fun zoomTo(zoom: TimelineZoom) {
        this.zoom = zoom
        // Keep the moving point in view when the window narrows.
        windowStart = ArchiveWindow.clamp(player.time ?: (windowStart + zoom.seconds / 2.0), zoom, day)
    }

    /** Carry the window along so it does not leave the playhead behind. */
    fun follow(time: Double) {
        windowStart = ArchiveWindow.follow(time, windowStart, zoom, day)
    }

    fun centre(on: Double) { windowStart = ArchiveWindow.clamp(on, zoom, day) }

    fun loadStorage(force: Boolean = false) {
        val ref = ref
        val source = ref?.let { store?.archiveSource(it.deviceID) }
        if (ref == null || source == null) {
            storage = null
            storageDevice = null
            return
        }
        // Fetch once per device unless forced.
        if (!force && storageDevice == ref.deviceID) return
        // Marked before the fetch, so repeated calls while one is in flight do not start another.
        storageDevice = ref.deviceID
        storage = null
        scope.launch {
            // Cancellation is rethrown so the coroutine still stops; any other failure just leaves
            // the figures unset.
            val result = try { source.storage() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
            // A late reply for a device that is no longer viewed is dropped, so it cannot
            // overwrite the current recorder's figures.
            if (this@ArchiveModel.ref?.deviceID == ref.deviceID) storage = result
        }
    }

    fun reload() {
        // The previous job is cancelled before the list is cleared, so an older load cannot write
        // its files over the new day.
        loadJob?.cancel()
        player.clear()
        allFiles = emptyList()
        val target = ref
        val source = if (target != null && store != null) store?.archiveSource(target.deviceID) else null
        if (target == null || store == null || source == null) {
            openAt = null
            load = Load.Idle
            return
        }

        val info = store!!.device(target.deviceID)?.info
        // A device with no known info is treated like a non-recorder.
        if (info?.kind != DeviceInfo.Kind.Recorder) {
            // Only recorders have a browsable timeline.
            openAt = null
            load = Load.Idle
            return
        }
        load = Load.Loading
        loadJob = scope.launch {
            try {
                // Stamps are read with the recorder's own offset; move the viewed day over to it.
                val serverOffset = source.deviceUTCOffset()
                // The calendar date the user saw is kept, and the day becomes that date's midnight
                // in the recorder's offset. An open time is read in the recorder's offset, the
                // viewed day in the old one.
                if (serverOffset != offset) {
                    val shown = openAt ?: day
                    val before = ArchiveDay.date(shown, if (openAt != null) serverOffset else offset)
                    offset = serverOffset
                    day = ArchiveDay.start(before.first, before.second, before.third, offset)
                    month = before.first to before.second
                }
                format = source.dateFormat() ?: DeviceDateFormat()
                // The end is inclusive, so one second before the next midnight keeps the following
                // day's first recordings out. It uses the day as just moved.
                allFiles = source.recordings(target.channel, day, dayEnd - 1)
                load = Load.Loaded
                // Not keeping the playhead lets a pending open time choose the start.
                applyFilter(keepTime = false)
                loadRecordDays()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                openAt = null
                load = Load.Failed(S.failure(e))
            }
        }
    }

    private suspend fun loadRecordDays() {
        val target = ref ?: return
        val source = store?.archiveSource(target.deviceID) ?: return
        // A failed lookup shows a month with no marked days rather than an error.
        val shownMonth = month
        val loaded = try { source.recordDays(target.channel, shownMonth.first, shownMonth.second) } catch (e: CancellationException) { throw e } catch (_: Exception) { emptySet<Int>() }
        // A reply for a month that is no longer shown is dropped.
        if (month == shownMonth) recordDays = loaded
    }

    /** Load the recordings shown by the current filter into the player. */
    internal fun applyFilter(keepTime: Boolean) {
        val target = ref ?: return
        val source = store?.archiveSource(target.deviceID) ?: return
        val shown = files
        val keepAt = if (keepTime) player.time else openAt
        // The open time is used once, by the first filter pass after open().
        openAt = null
        val start = ArchiveClips.afterFilter(shown, keepAt)
        player.load(shown, source, start)
        // Place the window where playback starts, or around midday when nothing is shown.
        windowStart = ArchiveWindow.clamp(start ?: (day + 43_200), zoom, day)
    }

    fun timeText(time: Double): String = ArchiveText.time(time, offset, format)
    fun shortTimeText(time: Double): String = ArchiveText.short(time, offset, format)
    val dayTitle: String get() = S.dayTitle(ArchiveDay.date(day, offset))
    /** The viewed day in its short form. */
    val dayShortTitle: String get() = shortDayText(day)
    fun shortDayText(time: Double): String = S.dayShort(ArchiveDay.date(time, offset))
    /** Short date and wall-clock time together. */
    fun dateTimeText(time: Double): String =
        S.dateTime(ArchiveDay.date(time, offset), ArchiveText.short(time, offset, format))
    fun deviceName(id: String): String = store?.device(id)?.name.orEmpty()
    /** The nearest day with recordings in the shown month. Null when the viewed day lies outside
     * that month or no such day is found. */
    fun nearestRecordDay(): Double? {
        val shown = ArchiveDay.date(day, offset)
        // The record days belong to the shown month, so another month's days would point at wrong
        // dates.
        if (shown.first != month.first || shown.second != month.second) return null
        return ArchiveClips.nearestRecordDay(shown.third, recordDays)?.let { ArchiveDay.start(month.first, month.second, it, offset) }
    }

    /** Local midnight on [of] in the browsed month, in unix seconds. */
    fun dayStart(of: Int): Double = ArchiveDay.start(month.first, month.second, of, offset)
    val today: Double get() = ArchiveDay.start(nowSeconds(), offset)
    val dayEnd: Double get() = ArchiveDay.end(day)
    val windowEnd: Double get() = windowStart + zoom.seconds
    /** The window an export pulls: the drag selection if present, else the visible span. */
    val exportRange: ClosedFloatingPointRange<Double> get() = ArchiveWindow.exportRange(selection, windowStart, zoom) ?: windowStart..windowEnd
    /** A timestamp in the NVR's own timezone, for a file name rather than a label. */
    fun stamp(time: Double): String = DeviceTimeZone.string(time.toLong(), -offset / 60)
    /** Whether the viewed device has an archive source to export from. */
    val canExport: Boolean get() = ref?.let { store?.archiveSource(it.deviceID) } != null

    sealed interface Load {
        data object Idle : Load
        data object Loading : Load
        data object Loaded : Load
        data class Failed(val message: String) : Load
    }
}
