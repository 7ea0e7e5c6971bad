/*
 * Gives every entry the null content type; an invalid position still throws.
 */
package com.melvinor.watchpost.ui

internal class ClipTypeFunction(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(position: Int): Any? {
        items[position]
        return null
    }
}
