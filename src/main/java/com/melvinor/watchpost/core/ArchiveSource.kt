package com.melvinor.watchpost.core

import kotlinx.coroutines.flow.Flow

/** The DVR storage capabilities that differ by protocol. */
interface ArchiveSource {
    /** Whether exports use the original recording files instead of a decoded and remuxed file. */
    val exportsOriginalFiles: Boolean

    suspend fun deviceUTCOffset(): Int
    suspend fun dateFormat(): DeviceDateFormat?

    suspend fun storage(): StorageState

    suspend fun recordDays(channel: Int, year: Int, month: Int): Set<Int>

    suspend fun recordings(channel: Int, from: Double, to: Double): List<ArchiveFile>

    fun fetch(file: ArchiveFile): Flow<XiongmaiFrame>

    suspend fun exportFiles(channel: Int, from: Double, to: Double): List<ArchiveFile>

    fun exportFrames(file: ArchiveFile): Flow<XiongmaiFrame>
}
