/*
 * Draws one entry of a mixed clip list. An ArchiveFile becomes a ClipRow, highlighted when it
 * equals the current file. Any other entry is read as a (start time, clip count) pair and drawn as
 * a dark header bar. The scope and position come from the lazy list that owns the items.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.ArchiveFile
import com.melvinor.watchpost.core.ChannelRef

@Composable
internal fun ClipItemContent(
    items: List<Any>,
    model: ArchiveModel,
    downloads: Downloads,
    ref: ChannelRef,
    current: ArchiveFile?,
    scope: LazyItemScope,
    position: Int,
) {
    when (val item = items[position]) {
        is ArchiveFile -> ClipRow(model, downloads, ref, item, item == current)

        // Any other entry is a group header: start time and number of clips.
        else -> {
            // The cast is unchecked: an entry that is neither an ArchiveFile nor a Pair throws a
            // ClassCastException here.
            val (start, count) = @Suppress("UNCHECKED_CAST") (item as Pair<Double, Int>)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF202023))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                // Giving the start time weight 1 makes it fill the row, which pushes the count to
                // the right edge.
                Text(
                    text = model.shortTimeText(start),
                    modifier = Modifier.weight(1f),
                    color = Theme.textSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = S.clipsCount(count),
                    color = Theme.textSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
