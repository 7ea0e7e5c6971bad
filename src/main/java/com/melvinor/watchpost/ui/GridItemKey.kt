package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.ChannelRef

/// Item key: the key function applied to the item at the given index.
private class GridItemKey(
    private val key: (ChannelRef) -> Any?,
    private val items: List<ChannelRef>,
) : (Int) -> Any? {
    /**
     * Compose needs distinct keys, so two items must not share a key value.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
