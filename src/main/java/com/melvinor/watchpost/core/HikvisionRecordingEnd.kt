package com.melvinor.watchpost.core

/// Terminal result for one recording-stream play loop.
sealed class HikvisionRecordingEnd {
    /// The archive range reached its end.
    data object Reached : HikvisionRecordingEnd()
    /// The stream ended without producing any frame.
    data object Silent : HikvisionRecordingEnd()
    /// The stream ended with an error.
    class Failed(val error: Throwable) : HikvisionRecordingEnd()
}
