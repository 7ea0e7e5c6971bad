/*
 * Draws the event at a list index as a row with a divider below it. Showing goes to the given
 * callback. Deleting asks the event center to remove the event's id.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.melvinor.watchpost.core.EventRecord

private class EventItemContent(
    private val items: List<EventRecord>,
    private val store: DeviceStore,
    private val onShow: (EventRecord) -> Unit,
    private val events: EventCenter,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items, so the list's item count must match this list.
        val event = items[index]
        EventRow(
            record = event,
            canShow = store.canShowInArchive(event),
            onShow = { onShow(event) },
            onDelete = { events.remove(setOf(event.id)) },
        )
        HorizontalDivider(color = Theme.separator)
    }

}
