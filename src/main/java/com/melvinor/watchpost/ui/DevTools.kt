/*
 * Debug helpers that write to logcat and report the device's decoder capabilities and the
 * process's memory use as plain strings.
 */
package com.melvinor.watchpost.ui

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Debug
import android.util.Log

/**
 * Diagnostics for debugging.
 */
object DevTools {
    /** `adb logcat -s Watchpost`. */
    fun log(line: String) {
        Log.i("Watchpost", line)
    }

    /**
     * Every decoder the device advertises for H.264 and HEVC, with its limits
     * and whether it supports some common sizes at 25 fps.
     */
    fun decoders(): List<String> = listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC).flatMap { mime ->
        VideoDecoder.decoders(mime).mapNotNull { info: MediaCodecInfo ->
            val caps = info.getCapabilitiesForType(mime)
            // Codecs whose capabilities have no video part are left out of the list.
            val video = caps.videoCapabilities ?: return@mapNotNull null
            (listOf(
                mime.removePrefix("video/"),
                info.name,
                if (VideoDecoder.isHardware(info)) "hardware" else "software",
                "instances ${caps.maxSupportedInstances}",
                "${video.supportedWidths.upper}${video.supportedHeights.upper}",
            ) + listOf(2560 to 1440, 1920 to 1080, 704 to 576).map { (w, h) ->
                "$w$h@25 " + if (video.areSizeAndRateSupported(w, h, 25.0)) "yes" else ""
            }).joinToString(", ")
        }
    }

    /**
     * Returns a one-line memory snapshot for logging.
     */
    fun memory(): String {
        val rt = Runtime.getRuntime()
        // Java usage is the allocated heap minus its free part; native heap bytes are divided by
        // 1024, while getPss already reports KB; the thread count is an estimate for the current
        // thread's group.
        return "java ${(rt.totalMemory() - rt.freeMemory()) / 1024} KB, native ${Debug.getNativeHeapAllocatedSize() / 1024}${Debug.getPss()} KB, threads ${Thread.activeCount()}"
    }
}
