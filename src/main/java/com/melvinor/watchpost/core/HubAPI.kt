package com.melvinor.watchpost.core

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/** Wall-clock seconds since the epoch. */
@OptIn(ExperimentalTime::class)
fun nowSeconds(): Double = Clock.System.now().toEpochMilliseconds() / 1000.0
