/*
 * Either running with days left or ended; both expose until.
 */
package com.melvinor.watchpost.core

sealed class UpdatesState {
    abstract val until: Double

    data class Running(override val until: Double, val daysLeft: Int) : UpdatesState()

    data class Ended(override val until: Double) : UpdatesState()
}
