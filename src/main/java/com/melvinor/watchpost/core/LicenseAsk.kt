/*
 * The kinds of license request: refreshing a given license, starting a trial, or resuming one.
 */
package com.melvinor.watchpost.core

sealed class LicenseAsk {
    data class Refresh(val license: String) : LicenseAsk()

    data object Trial : LicenseAsk()

    data object ResumeTrial : LicenseAsk()
}
