package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.InboxItem

// Orders inbox items newest first.
class CreatedDescendingComparator : Comparator<InboxItem> {
    override fun compare(a: InboxItem, b: InboxItem): Int =
        compareValues(b.created, a.created)
}
