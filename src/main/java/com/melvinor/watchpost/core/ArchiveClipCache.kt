/*
 * Caches fetched archive clips by file name, evicting least recently used ones by total byte size,
 * and lets concurrent callers share one pending fetch.
 */
package com.melvinor.watchpost.core

import java.util.ArrayList

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Keeps fully fetched archive clips in memory, evicting the least recently
 * used ones once their total size exceeds [limitBytes]. Concurrent requests
 * for the same file share a single fetch.
 */
internal class ArchiveClipCache(
    private val limitBytes: Int = defaultLimit,
) : Isolated() {

    private val clips = mutableMapOf<String, ArchiveClip>()
    /**
     * Oldest-used name first; a hit moves its name to the end.
     */
    private val order = mutableListOf<String>()
    private val inflight = mutableMapOf<String, Deferred<ArchiveClip>>()

    suspend fun cached(file: ArchiveFile): ArchiveClip? = isolated { clips[file.name] }

    /** The clip for [file], fetching from the device on a miss. */
    suspend fun clip(file: ArchiveFile, device: ArchiveSource): ArchiveClip {
        val pending = isolated {
            clips[file.name]?.let {
                order.remove(file.name)
                order += file.name
                return@isolated CompletableDeferred(it)
            }
            inflight[file.name] ?: scope.async {
                val frames = ArrayList<XiongmaiFrame>()
                // Info frames are dropped; only the remaining frames make up the clip.
                device.fetch(file).collect { frame ->
                    if (frame.kind != XiongmaiFrame.Kind.Info) frames.add(frame)
                }
                ArchiveClip(file, frames)
            }.also { inflight[file.name] = it }
        }
        try {
            val clip = pending.await()
            isolated { store(clip) }
            return clip
        } finally {
            // NonCancellable clears the entry even if the caller was cancelled, so a later call
            // can start a new fetch.
            withContext(NonCancellable + isolation) { inflight.remove(file.name) }
        }
    }

    private fun store(clip: ArchiveClip) {
        // Concurrent waiters each call store; only the first insertion counts.
        if (clips[clip.file.name] == null) {
            clips[clip.file.name] = clip
            order += clip.file.name
            var total = clips.values.sumOf { it.bytes }
            // Evicts oldest first but keeps at least the newest clip: limit 100 with clips 60 then
            // 50 drops the 60.
            while (total > limitBytes && order.size > 1) {
                total -= clips.remove(order.removeAt(0))?.bytes ?: 0
            }
        }
    }

    companion object {
        /**
         * 128 MiB.
         */
        const val defaultLimit = 128 * 1024 * 1024
    }
}
