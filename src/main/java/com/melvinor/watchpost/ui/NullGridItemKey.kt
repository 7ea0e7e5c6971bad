package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.ChannelRef

/// Default content type: null for every item.
private object NullGridItemContentType : (ChannelRef) -> Any? {
    /**
     * Every item gets the same null type, so no item is told apart by content type.
     */
    override fun invoke(item: ChannelRef): Any? = null
}
