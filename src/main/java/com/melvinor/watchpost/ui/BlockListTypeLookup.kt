/*
 * Maps an index to the content type of the item at it.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.XiongmaiBlock

private class BlockListTypeLookup(val contentType: (XiongmaiBlock) -> Any, val items: List<XiongmaiBlock>) :
    (Int) -> Any { override fun invoke(i: Int): Any = contentType(items[i]) }
