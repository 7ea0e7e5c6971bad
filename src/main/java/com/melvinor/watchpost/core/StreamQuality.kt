package com.melvinor.watchpost.core

/** Video stream quality: "main" or "sub". */
enum class StreamQuality(val rawValue: String) {
    Main("main"), Sub("sub")
}
