package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.XiongmaiBlock

// Maps an item index to the key computed from that item.
private class ChangesSheetKeyLookup(val key: (XiongmaiBlock) -> Any, val items: List<XiongmaiBlock>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
