package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.LicenseRecord

/**
 * Keeps the license across launches.
 */
interface LicenseStorage {
    var record: LicenseRecord
    /**
     * A read-only set, so a mark is added by assigning a new set.
     */
    var noticeMarks: Set<String> // marks of notices already handled
}
