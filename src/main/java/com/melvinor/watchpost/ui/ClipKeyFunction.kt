/*
 * Adapts a (position, item) key function to a lookup by position alone.
 */
package com.melvinor.watchpost.ui

internal class ClipKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(position: Int): Any = key(position, items[position])
}
