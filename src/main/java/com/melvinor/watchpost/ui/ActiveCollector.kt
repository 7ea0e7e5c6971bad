/*
 * Collects Booleans: when active and the value is true, a failed load is reloaded, otherwise
 * playback resumes; any other case suspends the player.
 */
package com.melvinor.watchpost.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveCollector(
    private val active: Boolean,
    private val model: ArchiveModel,
    private val player: ArchivePlayer,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (active && value) {
            if (model.load is ArchiveModel.Load.Failed) model.reload() else player.resume()
        } else {
            player.suspend()
        }
    }
}
