package com.melvinor.watchpost.core

import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/**
 * Exports a time range of a device's recordings: one MP4 per original file, one
 * MP4 concatenating the whole range, or the device's files copied verbatim.
 * Progress is measured in bytes; where the total is unknown it is estimated
 * against elapsed recording time.
 */
class ArchiveExport(
    files: List<ArchiveFile>,
    val format: Format,
    singleFile: Boolean,
    /** The output file path when [singleFile] is set; otherwise the output directory. */
    val destination: String,
    /** Prefix for output file names. */
    val prefix: String,
) {
    enum class Format(val rawValue: String) {
        Mp4("mp4"),

        /** Copy the device's files as-is - only works with a [XiongmaiDevice] source. */
        Original("original"),
    }

    data class Progress(
        var bytes: Long,
        var totalBytes: Long,
        var filesDone: Int,
        val filesTotal: Int,
    ) {
        /**
         * Reports 0 while the total is unknown and never exceeds 1.
         */
        val fraction: Double
            get() = if (totalBytes > 0L) min(1.0, bytes.toDouble() / totalBytes) else 0.0
    }

    /**
     * Sorted by start time so the concatenated output and the elapsed-time estimate follow
     * recording order.
     */
    val files: List<ArchiveFile> = files.sortedBy { it.begin }
    /**
     * Only MP4 can be concatenated, so the Original format always writes one file per recording.
     */
    val singleFile: Boolean = singleFile && format == Format.Mp4
    val totalBytes: Long get() = files.sumOf { it.size }

    fun clipPath(file: ArchiveFile): String {
        val stamp = file.beginText.replace(" ", "_").replace(":", "-")
        val ext = if (format == Format.Mp4) "mp4" else "h264"
        return "${destination.trimEnd('/')}/${prefix}_$stamp.$ext"
    }

    /** Does the work and reports progress; returns the paths it wrote. */
    suspend fun run(source: ArchiveSource, onProgress: (Progress) -> Unit): List<String> =
        withContext(platformIO) {
            // An empty range fails before any directory or file is created.
            if (files.isEmpty()) throw MP4Writer.WriterError.NoVideo()
            val progress = Progress(0, totalBytes, 0, files.size)
            // Callers always receive snapshots, because this progress object keeps being mutated.
            onProgress(progress.copy())
            if (!singleFile) PlatformFiles.createDirectories(destination)
            val seconds = files.sumOf { it.duration }
            var secondsDone = 0.0

            if (singleFile) {
                val writer = MP4Writer(destination)
                try {
                    for (file in files) {
                        writer.beginSegment()
                        exportSegment(source, secondsDone, seconds, progress, file, writer, onProgress)
                        secondsDone += file.duration
                    }
                    writer.finish()
                } catch (e: Throwable) {
                    writer.cancel()
                    // A failed concatenation leaves no partial output behind.
                    PlatformFiles.remove(destination)
                    throw e
                }
                return@withContext listOf(destination)
            }

            val result = mutableListOf<String>()
            for (file in files) {
                val path = clipPath(file)
                try {
                    when (format) {
                        Format.Mp4 -> {
                            val writer = MP4Writer(path)
                            try {
                                exportSegment(source, secondsDone, seconds, progress, file, writer, onProgress)
                                secondsDone += file.duration
                                writer.finish()
                            } catch (e: Throwable) {
                                writer.cancel()
                                throw e
                            }
                        }
                        Format.Original -> {
                            val device = source as? XiongmaiDevice
                                ?: throw ExportError.NoOriginalFiles()
                            val out = PlatformFiles.create(path)
                            try {
                                device.download(file).collect { chunk ->
                                    out.write(chunk)
                                    progress.bytes += chunk.size
                                    onProgress(progress.copy())
                                }
                            } catch (e: Throwable) {
                                // The output is closed on failure too; the outer handler then
                                // deletes the partial file.
                                out.close()
                                throw e
                            }
                            out.close()
                            progress.filesDone++
                            onProgress(progress.copy())
                        }
                    }
                } catch (e: Throwable) {
                    PlatformFiles.remove(path) // a failed file is never left behind
                    throw e
                }
                result.add(path)
            }
            result
        }

    /**
     * Drains one file's frames into [writer], reporting byte progress and - while
     * the total size is unknown - estimating the grand total from how fast the
     * bytes accumulated against recording time.
     */
    private suspend fun exportSegment(
        source: ArchiveSource,
        secondsDone: Double,
        seconds: Double,
        progress: Progress,
        file: ArchiveFile,
        writer: MP4Writer,
        onProgress: (Progress) -> Unit,
    ) {
        source.exportFrames(file).collect { frame ->
            writer.append(frame)
            progress.bytes += frame.payload.size
            val offset = frame.offset
            // A total of zero means the file sizes are unknown, so the grand total is extrapolated
            // from the bytes written per second of recording. For example, 50 MB after 30 s of a
            // 600 s range gives 1,000 MB.
            if (totalBytes == 0L && frame.isVideo && offset != null) {
                // The frame offset is clamped to this file's duration, so a stray timestamp cannot
                // push the elapsed time past the file.
                val fraction = secondsDone + min(max(offset, 0.0), file.duration)
                // Flooring elapsed time at 1 s keeps early frames from producing a huge estimate.
                // The estimate never drops below the bytes already written, so the fraction stays
                // at or below 1.
                progress.totalBytes = max(
                    progress.bytes,
                    (progress.bytes * seconds / max(fraction, 1.0)).toLong(),
                )
            }
            onProgress(progress.copy())
        }
        progress.filesDone++
        if (totalBytes == 0L && progress.filesDone == files.size) {
            // After the last file, the estimate is replaced by the real count so the progress ends
            // at exactly 1.
            progress.totalBytes = progress.bytes
        }
        onProgress(progress.copy())
    }

    sealed class ExportError(message: String) : Exception(message) {
        /** [Format.Original] needs a [XiongmaiDevice] source. */
        class NoOriginalFiles : ExportError("this device has no original files to copy")
    }
}
