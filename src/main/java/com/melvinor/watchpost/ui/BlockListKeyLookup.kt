/*
 * Maps an index to the key of the item there; bad indices throw.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.XiongmaiBlock

private class BlockListKeyLookup(val key: (XiongmaiBlock) -> Any, val items: List<XiongmaiBlock>) :
    (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
