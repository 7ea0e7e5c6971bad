package com.melvinor.watchpost.core

import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The journal on disk: one file a day, written off the caller's thread by a single queue
 * thread, so lines stay in order.
 */
class FileJournal(private val directory: File) : JournalSink {

  /**
   * The daemon thread does not hold the process open, so lines still queued at exit are lost
   * unless flush ran.
   */
  private val queue: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "DeviceJournal").apply { isDaemon = true }
  }
  /**
   * The stream and day are touched only on the queue thread, so they need no locking.
   */
  private var stream: FileOutputStream? = null
  private var day = ""

  init {
    queue.execute {
      directory.mkdirs()
      prune()
    }
  }

  override fun write(host: String, text: String) {
    val noted = LocalDateTime.now()
    queue.execute {
      // The time is taken on the calling thread, so the line says when it was written,
      // not when the queue got to it.
      val label = dayFormat.format(noted)
      // Also reopens when an earlier open failed, so each later line retries the file.
      if (label != day || stream == null) {
        runCatching { stream?.close() }
        stream = runCatching {
          // Opens in append mode, so a restart on the same day adds to the existing file.
          FileOutputStream(File(directory, "$label.log"), true)
        }.getOrNull()
        day = label
      }
      // A failed write loses that line instead of throwing on the queue thread.
      runCatching {
        stream?.write("${timeFormat.format(noted)}  $host  $text\n".toByteArray())
      }
    }
  }

  override fun flush() {
    // Waits until everything queued before it is written and synced to disk.
    runCatching { queue.submit { runCatching { stream?.fd?.sync() } }.get() }
  }

  /** Deletes the log files older than two weeks. */
  private fun prune() {
    // yyyy-MM-dd names sort as text in date order, so a string comparison finds the older files.
    val oldest = dayFormat.format(LocalDate.now().minusDays(14))
    directory.listFiles()
      ?.filter { it.extension == "log" && it.nameWithoutExtension < oldest }
      ?.forEach { it.delete() }
  }

  private companion object {
    val dayFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
  }
}
