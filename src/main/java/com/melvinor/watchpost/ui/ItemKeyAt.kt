package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.InboxItem

class ItemKeyAt(
    private val key: (InboxItem) -> Any?,
    private val items: List<InboxItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
