package com.melvinor.watchpost.core

/** One source's bytes for one purpose. */
data class TrafficKey(val host: String, val kind: TrafficKind)
