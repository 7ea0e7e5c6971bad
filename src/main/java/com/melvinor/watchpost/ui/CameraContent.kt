package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.StreamQuality

/**
 * The camera view's video area: the selected camera played by [player] at the chosen quality,
 * inside a pager that swipes to the neighbouring cameras of [cameras]. [selected] and [quality]
 * are read through lambdas, so content remembered once still follows them.
 */
@Composable
internal fun cameraContent(
    cameras: List<ChannelRef>,
    selected: () -> ChannelRef,
    onSelect: (ChannelRef) -> Unit,
    player: LivePlayer,
    quality: () -> StreamQuality,
    modifier: Modifier,
) {
    val ref = selected()
    Pager(ref, cameras, modifier, onSelect) {
        // Keyed by channel, so a turn gives the tile fresh state while the one player carries on
        // with the new source.
        key(ref) {
            CameraTile(ref, quality(), Modifier.fillMaxSize(), player = player, showsTitle = false)
        }
    }
}
