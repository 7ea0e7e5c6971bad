/*
 * Draws one lazy-grid cell by index: a 16:9 camera tile, with a caption below it when captioned is
 * set. Open and hide actions go back to the caller and the device store.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melvinor.watchpost.core.ChannelRef

/// Grid item content: the tile with an optional caption under it.
internal class GridItemContent(
    private val items: List<ChannelRef>,
    private val captioned: Boolean,
    private val onOpen: (ChannelRef) -> Unit,
    private val store: DeviceStore,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        // The index comes from the grid and must lie within items, or the lookup throws.
        val ref = items[i]
        Column(modifier = Modifier) {
            // showsTitle is the inverse of captioned, so only one of tile title and caption is
            // used. Hiding clears the grid flag through the store rather than editing items.
            CameraTile(
                ref = ref,
                quality = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                showsTitle = !captioned,
                onOpen = { onOpen(ref) },
                onHide = { store.setInGrid(ref, false) },
            )
            if (captioned) Caption(ref = ref, onOpen = { onOpen(ref) })
        }
    }
}
