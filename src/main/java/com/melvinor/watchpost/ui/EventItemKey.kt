/*
 * Maps a list index to the key that the given function returns for the event at that position.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.EventRecord

private class EventItemKey(
    private val key: (EventRecord) -> Any,
    private val items: List<EventRecord>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
