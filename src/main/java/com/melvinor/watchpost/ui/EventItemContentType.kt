/*
 * Maps a list index to the content type that the given function returns for the event there.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.EventRecord

private class EventItemContentType(
    private val contentType: (EventRecord) -> Any?,
    private val items: List<EventRecord>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
