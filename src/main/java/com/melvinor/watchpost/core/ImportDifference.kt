package com.melvinor.watchpost.core

/**
 * Where an imported block disagrees with the device it matched.
 */
enum class ImportDifference {
    /**
     * Reordering these constants changes their ordinal and compareTo, and so how sorted
     * differences come out.
     */
    Address,
    Name,
    User,
    Notes,
    Kind,
    Site,
}
