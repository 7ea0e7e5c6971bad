package com.melvinor.watchpost.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.melvinor.watchpost.core.ChannelRef

/// Item span: the span function applied to the item at the given index.
private class GridItemSpanProvider(
    private val span: (LazyGridItemSpanScope, ChannelRef) -> GridItemSpan,
    private val items: List<ChannelRef>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * This turns an item-based span function into the index-based form the grid calls. The index
     * must lie within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
