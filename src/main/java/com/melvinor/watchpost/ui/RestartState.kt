package com.melvinor.watchpost.ui

/**
 * Private, so only this file can create or match these restart states.
 */
private sealed interface RestartState {
    data object Idle : RestartState
    data object Running : RestartState
    data object Sent : RestartState
    data class Failed(val message: String) : RestartState
}
