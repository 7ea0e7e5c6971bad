package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.XiongmaiBlock

// Maps an item index to the content type computed from that item.
private class ChangesSheetTypeLookup(val contentType: (XiongmaiBlock) -> Any, val items: List<XiongmaiBlock>) : (Int) -> Any { override fun invoke(i: Int): Any = contentType(items[i]) }
