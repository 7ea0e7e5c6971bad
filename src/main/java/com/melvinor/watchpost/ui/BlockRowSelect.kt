package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.XiongmaiBlock

// Click handler for a block row: reports the row's block to onSelect.
internal class BlockRowSelect(val onSelect: (XiongmaiBlock) -> Unit, val block: XiongmaiBlock) :
    () -> Unit { override fun invoke() = onSelect(block) }
