package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.InboxItem

class ItemContentTypeAt(
    private val contentType: (InboxItem) -> Any?,
    private val items: List<InboxItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
