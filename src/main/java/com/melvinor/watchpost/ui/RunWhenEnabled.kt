/*
 * Runs the player on the source when enabled, else returns immediately.
 */
package com.melvinor.watchpost.ui

internal suspend fun runWhenEnabled(player: LivePlayer, source: LiveSource, enabled: Boolean) {
    if (enabled) player.run(source)
}
