/*
 * On disposal, suspends the player and reports full screen as off through the callback.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerDisposer(
    private val player: ArchivePlayer,
    private val onFullScreen: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        player.suspend()
        onFullScreen(false)
    }
}
