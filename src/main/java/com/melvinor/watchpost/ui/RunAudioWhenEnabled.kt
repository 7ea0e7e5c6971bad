/*
 * Runs the player's audio from the source when enabled, else returns immediately.
 */
package com.melvinor.watchpost.ui

internal suspend fun runAudioWhenEnabled(
    player: LivePlayer,
    audioSource: LiveSource,
    enabled: Boolean,
) {
    if (enabled) player.runAudio(audioSource)
}
