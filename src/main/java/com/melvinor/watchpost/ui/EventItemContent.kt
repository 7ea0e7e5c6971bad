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
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val event = items[index]
        // Remove passes a set holding only this event's id.
        EventRow(
            event = event,
            showInArchiveEnabled = store.canShowInArchive(event),
            onShow = { onShow(event) },
            onRemove = { events.remove(setOf(event.id)) },
        )
        // Drawn after every row, the last one included.
        HorizontalDivider(color = Theme.separator)
    }

}
