package com.melvinor.watchpost.core

/** One channel tile's current state within the workspace. */
data class SetTile(
    val ref: ChannelRef,
    val state: SetTileState
) {
    /**
     * Identity comes from the channel ref, so the state does not affect it.
     */
    val id get() = ref.id
}
