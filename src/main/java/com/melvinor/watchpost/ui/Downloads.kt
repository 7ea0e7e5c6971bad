/*
 * Runs archive exports as background jobs and keeps each one as an Item in a shared Compose state
 * list, newest first. start adds the Item and launches a coroutine in the given scope. The
 * coroutine runs the export, passes each progress report through apply, then publishes every
 * produced file and sets the final state. cancel, retry and remove act on the Item's stored Job.
 * activeCount and fraction sum over running items for a combined indicator.
 */
package com.melvinor.watchpost.ui

import android.provider.DocumentsContract
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melvinor.watchpost.core.ArchiveExport
import com.melvinor.watchpost.core.ArchiveFile
import com.melvinor.watchpost.core.ArchiveSource
import com.melvinor.watchpost.core.PlatformFiles
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Экспорт как фоновая операция: ход выгрузки живёт в общем списке и продолжается в фоне. */
@Stable
class Downloads(
    private val host: AppHost,
    private val scope: CoroutineScope,
) {
    /**
     * Running is the only non-final state; retry puts a finished, failed or cancelled item back
     * into it.
     */
    sealed interface State {
        data object Running : State
        data class Done(val addresses: List<String>, val bytes: Long) : State
        data class Failed(val message: String) : State
        data object Cancelled : State
    }

    class Item(
        val title: String,
        val export: ArchiveExport,
        /** id устройства-владельца. */
        val deviceID: String,
    ) {
        var state by mutableStateOf<State>(State.Running)
            internal set
        /**
         * Starts at zero bytes and zero files of the export's totals, the same value retry resets
         * to.
         */
        var progress by mutableStateOf(ArchiveExport.Progress(0, export.totalBytes, 0, export.files.size))
            internal set
        var speed by mutableStateOf(0.0)
            internal set
        /**
         * Seconds from now() and byte count at the last speed sample; null until the first
         * progress report arrives.
         */
        internal var sample: Pair<Double, Long>? = null

        internal var task: Job? = null

        val mime: String get() = if (export.format == ArchiveExport.Format.Mp4) {
            "video/mp4"
        } else {
            "application/octet-stream"
        }

        val isRunning: Boolean get() = state == State.Running

        /** Оценка остатка по скорости; на старте скорости нет. */
        val remaining: Double? get() = if (speed > 0)
            /**
             * Example: 100 MB total, 40 MB done and 2 MB/s gives 30 seconds; the clamp keeps the
             * estimate at zero if reported bytes pass the total.
             */
            maxOf(0L, progress.totalBytes - progress.bytes).toDouble() / speed else null
    }

    val items = mutableStateListOf<Item>()

    private val origin = TimeSource.Monotonic.markNow()

    /** Секунды от создания списка скачиваний; нужны только разности. */
    private fun now(): Double = origin.elapsedNow().toDouble(DurationUnit.SECONDS)

    val activeCount: Int get() = items.count { it.isRunning }

    /**
     * Weighted by bytes rather than averaged per item: 50 of 100 plus 30 of 300 gives 80/400 =
     * 0.2. Returns null when nothing runs and 0.0 when the totals are zero or negative.
     */
    val fraction: Double? get() {
        val running = items.filter { it.isRunning }
        if (running.isEmpty()) return null
        val total = running.sumOf { it.progress.totalBytes }
        if (total <= 0) return 0.0
        return running.sumOf { it.progress.bytes }.toDouble() / total
    }

    /** Выгрузка ровно этого файла, запущенная с указанного устройства. */
    fun saving(file: ArchiveFile, deviceID: String): Item? =
        items.firstOrNull { it.deviceID == deviceID && it.export.files == listOf(file) }

    /**
     * Безопасное имя для файла сохранения.
     * Запрещённые в путях и управляющие символы заменяются на '-'.
     */
    companion object {
        fun safeName(name: String): String {
            val forbidden = "/:\\?%*|\"<>"
            // Each forbidden or control character becomes '-' and the result is trimmed, so a name
            // of only spaces falls back to the default below.
            val sanitized = name.map { if (it in forbidden || it.isISOControl()) '-' else it }
                .joinToString("").trim()
            return sanitized.ifEmpty { "Watchpost" }
        }

        /** The documents provider of the shared storage the exports are published to. */
        private const val externalStorage = "com.android.externalstorage.documents"

        /** Префикс сохранения: имя канала и первые 16 символов тайм-штампа. */
        fun baseName(channel: String, stamp: String): String =
            safeName(channel) + "_" + stamp.take(16).replace(' ', '_').replace(':', '-')
    }

    /**
     * Opens the folder the exports are published to: Movies › Watchpost for video, Download ›
     * Watchpost for the recorder's own files, as the newest finished download went.
     */
    fun openFolder() {
        // New items are inserted at index 0, so this picks the most recently started item that is
        // Done; with none, the video folder is used.
        val newest = items.firstOrNull { it.state is State.Done }
        val folder = if (newest == null || newest.export.format == ArchiveExport.Format.Mp4) {
            "Movies/Watchpost"
        } else {
            "Download/Watchpost"
        }
        // The document id is the folder path under the primary volume of that provider.
        val address = DocumentsContract.buildDocumentUri(externalStorage, "primary:$folder").toString()
        host.openFile(address, DocumentsContract.Document.MIME_TYPE_DIR)
    }

    fun start(export: ArchiveExport, title: String, source: ArchiveSource, deviceID: String): Item {
        val item = Item(title, export, deviceID)
        // Inserting at the front keeps the list newest first, which openFolder relies on.
        items.add(0, item)
        run(item, source)
        return item
    }

    fun cancel(item: Item) { item.task?.cancel() }

    fun cancelAll() { items.forEach { it.task?.cancel() } }

    /**
     * The same Item is reused, and speed and sample are cleared so the first new rate is not
     * measured against a sample from the earlier run.
     */
    fun retry(item: Item, source: ArchiveSource) {
        item.state = State.Running
        item.speed = 0.0
        item.sample = null
        item.progress = ArchiveExport.Progress(0, item.export.totalBytes, 0, item.export.files.size)
        run(item, source)
    }

    fun remove(item: Item) {
        item.task?.cancel()
        items.remove(item)
    }

    fun clearFinished() {
        // Removes Done, Failed and Cancelled items; running ones stay.
        items.removeAll { !it.isRunning }
    }

    private fun run(item: Item, source: ArchiveSource) {
        // The Job is kept so cancel and remove can stop it; retry overwrites the reference with
        // the new run.
        item.task = scope.launch {
            try {
                val files = item.export.run(source) { apply(item, it) }
                // Каждый файл публикуется отдельно; без адреса публикации остаётся локальный путь.
                val addresses = mutableListOf<String>()
                var size = 0L
                for (file in files) {
                    // The reported size is the sum of the produced files on disk, which can differ
                    // from the export's estimated totalBytes.
                    size += PlatformFiles.size(file)
                    addresses += host.publishExport(file, item.mime) ?: file
                }
                item.state = State.Done(addresses, size)
            } catch (e: CancellationException) {
                // This catch must come before the generic one, since this exception is also an
                // Exception; rethrowing lets the coroutine finish as cancelled.
                item.state = State.Cancelled
                throw e
            } catch (e: Exception) {
                // Any other exception ends the job as Failed and is not rethrown.
                item.state = State.Failed(S.exportFailure(e))
            }
        }
    }

    /** Скорость сглаживается: сэмпл не чаще раза в секунду, затем экспоненциальное среднее. */
    private fun apply(item: Item, p: ArchiveExport.Progress) {
        item.progress = p
        val now = now()
        val sample = item.sample
        // The first report only records a baseline, because a rate needs two samples.
        if (sample == null) { item.sample = now to p.bytes; return }
        val dt = now - sample.first
        if (dt < 1.0) return // окно сэмплирования
        val rate = (p.bytes - sample.second).toDouble() / dt
        // Example: sample at 10.0 s with 5 MB, report at 11.5 s with 8 MB gives 2 MB/s; with speed
        // 4 MB/s the result is 4·0.6 + 2·0.4 = 3.2. Zero speed means no estimate yet, so the first
        // rate is taken as is.
        item.speed = if (item.speed == 0.0) rate else item.speed * 0.6 + rate * 0.4
        item.sample = now to p.bytes
    }
}
