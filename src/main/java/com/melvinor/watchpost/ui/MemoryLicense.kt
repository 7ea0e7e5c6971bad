package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.LicenseRecord

/** Keeps the license record in memory. */
class MemoryLicense : LicenseStorage {
    /**
     * Starts as a default record and lasts only as long as this instance.
     */
    override var record: LicenseRecord = LicenseRecord()
    override var noticeMarks: Set<String> = emptySet()
}
