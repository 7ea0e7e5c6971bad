package com.melvinor.watchpost.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.melvinor.watchpost.core.InboxItem

// One inbox row followed by a separator line.
@Composable
fun InboxListItem(
    scope: LazyItemScope,
    index: Int,
    items: List<InboxItem>,
    onOpen: (InboxItem) -> Unit,
) {
    val item = items[index]
    InboxRow(
        item = item,
        onClick = { onOpen(item) },
    )
    HorizontalDivider(color = Theme.separator)
}
