package com.melvinor.watchpost.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.melvinor.watchpost.core.XiongmaiBlock

// One LazyColumn row of the block list; the click handler is remembered per onSelect/block.
@Composable
internal fun LazyItemScope.BlockListItem(
    index: Int,
    items: List<XiongmaiBlock>,
    model: SettingsModel,
    onSelect: (XiongmaiBlock) -> Unit,
) {
    // index must lie within items.
    val block = items[index]
    // Rebuilt only when onSelect or block changes, so BlockRow keeps the same click handler across
    // recompositions.
    val onClick = remember(onSelect, block) { BlockRowSelect(onSelect, block) }
    BlockRow(model, block, onClick)
}
