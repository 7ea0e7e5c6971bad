package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.LicenseFeature

/** Which license sheet is shown to the user. */
sealed interface LicenseSheet {
    /** The free-evaluation screen. */
    data object Trial : LicenseSheet

    /** The "upgrade" screen—the locked function is mentioned on it. */
    data class Locked(val feature: LicenseFeature) : LicenseSheet
}
