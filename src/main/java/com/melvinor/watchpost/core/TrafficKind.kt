package com.melvinor.watchpost.core

/** Why a byte moved. */
enum class TrafficKind(val rawValue: String) {
    Live("live"),
    Archive("archive"),
    Download("download"),
    Control("control");
}
