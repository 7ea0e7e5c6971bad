package com.melvinor.watchpost.core

/// Timing state for mapping a Hikvision recording's RTP timestamps onto wall-clock time.
class HikvisionRecordingClock {
    /// Video track: [Mark.t] is the instant attributed to media time [Mark.ts].
    var video: Mark? = null
    /// Audio track anchor.
    var audio: Mark? = null
    /// Timeline instant where the next audio splice lands.
    var soundEnd: Double? = null
    var pictures = 0
    /// Last monotonic seed.
    var previous: Double? = null

    /**
     * Pairs an RTP timestamp with the wall-clock instant attributed to it.
     */
    class Mark(val ts: UInt, val t: Double)
}
