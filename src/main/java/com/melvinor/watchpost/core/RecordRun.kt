package com.melvinor.watchpost.core

import kotlin.ranges.IntRange

/** A maximal stretch of identical enabled types. */
data class RecordRun(
    val range: IntRange,
    val types: RecordTypes,
)
