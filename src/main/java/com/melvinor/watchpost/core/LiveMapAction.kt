package com.melvinor.watchpost.core

/** Where a tap on the map goes. */
sealed class LiveMapAction {
    /** Show the test frame of this one channel. */
    data class Preview(val channel: Int) : LiveMapAction()

    /** The channels have to be woken first. */
    data class Wake(val channels: List<Int>) : LiveMapAction()

    /** Several are shown at once — pick one. */
    data class Choose(val channels: List<Int>) : LiveMapAction()

    /** Nothing to show. */
    data object Empty : LiveMapAction()
}
