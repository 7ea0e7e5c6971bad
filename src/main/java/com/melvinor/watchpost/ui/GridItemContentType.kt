package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.ChannelRef

/// Item content type: the content type function applied to the item at the given index.
private class GridItemContentType(
    private val contentType: (ChannelRef) -> Any?,
    private val items: List<ChannelRef>,
) : (Int) -> Any? {
    /**
     * Items whose content types are equal can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
