package com.melvinor.watchpost.core

/** A recorded range together with its recording mode. */
data class HikvisionRecordRun(val range: IntRange, val mode: String)
