package com.melvinor.watchpost.ui

/** Where a restart asked from the settings stands. */
internal sealed interface RestartState {
    data object Idle : RestartState
    data object Running : RestartState
    data object Sent : RestartState
    data class Failed(val message: String) : RestartState
}
