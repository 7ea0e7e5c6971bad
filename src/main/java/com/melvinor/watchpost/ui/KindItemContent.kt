/*
 * Draws one kind chip per list index, with its title, count and color. A click toggles that kind
 * in the shared set of selected kinds.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.melvinor.watchpost.core.DeviceAlarm

private class KindItemContent(
    private val items: List<DeviceAlarm.Kind>,
    private val counts: Map<DeviceAlarm.Kind, Int>,
    private val kindsState: MutableState<Set<DeviceAlarm.Kind>>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val kind = items[index]
        // getValue throws when counts has no entry, so counts needs one for each kind in items.
        KindChip(
            title = S.eventTitle(kind, ""),
            count = counts.getValue(kind),
            color = kind.color,
            on = kind in kindsState.value,
            onClick = remember(kind) {
                {
                    // Toggling assigns a new set, for example {A} plus B gives {A, B}, so the
                    // state holds a new value.
                    kindsState.value = if (kind in kindsState.value) {
                        kindsState.value - kind
                    } else {
                        kindsState.value + kind
                    }
                }
            },
        )
    }

}
