package com.melvinor.watchpost.core

/**
 * How an imported block relates to the devices already on the workstation.
 */
sealed class ImportMatch {
    /**
     * New is a single instance with a readable toString.
     */
    data object New : ImportMatch()
    /** It is already here, identical. */
    data class Same(val id: String) : ImportMatch()
    /** It is already here, but something disagrees (address, name, user, …). */
    data class Differs(val id: String, val differences: List<ImportDifference>) : ImportMatch()

    /** The id of the workstation device it matched, if any. */
    val existing: String?
        get() = when (this) {
            /**
             * Only New yields null; Same and Differs always carry an id.
             */
            New -> null
            is Same -> id
            is Differs -> id
        }
}
