package com.melvinor.watchpost.ui

/** Disk capacity and free space in MB, with the recorded time range. */
class DiskInfo(
    val totalMB: Int,
    val freeMB: Int,
    val from: String,
    val to: String,
)
