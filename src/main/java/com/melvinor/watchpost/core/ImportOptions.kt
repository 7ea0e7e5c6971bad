package com.melvinor.watchpost.core

/** Which parts of an import to take over on this workstation. */
data class ImportOptions(
    val keepSites: Boolean = true,
    val passwords: Boolean = true,
    val showInLive: Boolean = false,
    val places: Boolean = true,
    val sets: Boolean = true,
)
