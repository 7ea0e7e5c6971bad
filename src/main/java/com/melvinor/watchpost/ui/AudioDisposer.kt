package com.melvinor.watchpost.ui

import androidx.compose.runtime.DisposableEffectResult

/// Turns the player's audio off when the effect is disposed.
internal class AudioDisposer(private val player: LivePlayer) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so audio is switched off at that point.
     */
    override fun dispose() {
        player.audioEnabled = false
    }
}
