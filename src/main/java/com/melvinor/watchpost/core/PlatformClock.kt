package com.melvinor.watchpost.core

import java.util.TimeZone

/** Wall-clock offset and monotonic uptime. */
internal object PlatformClock {
    /** Seconds east of UTC for the device's default zone. */
    fun utcOffset(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000

    /** Seconds from a monotonic clock; unlike the wall clock, it cannot jump. */
    fun uptime(): Long = System.nanoTime() / 1_000_000_000L
}
