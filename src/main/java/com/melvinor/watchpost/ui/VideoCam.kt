package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.StreamAspect
import kotlinx.coroutines.flow.collectLatest

/**
 * A bare live picture of one channel, with a player of its own on the grid's stream: no title,
 * badges or menu. With [fit] the picture keeps the stream's shape inside the box; otherwise it
 * fills the box. The outline is drawn in white at [outlineAlpha] (0 = none).
 */
@Composable
fun VideoCam(ref: ChannelRef, modifier: Modifier, fit: Boolean = true, outlineAlpha: Float = 0f) {
    val store = LocalStore.current
    val foreground = LocalForeground.current
    val player = remember { LivePlayer() }
    val source = store.liveSource(ref, store.gridQuality(ref))
    // Plays only in the foreground, like the tiles; leaving composition cancels the run.
    LaunchedEffect(player, source) {
        if (source == null) return@LaunchedEffect
        foreground.collectLatest { inFront -> runWhenEnabled(player, source, inFront) }
    }
    val picture = player.pictureSize
    Box(
        modifier
            .background(Theme.tileIdle)
            .border(0.5.dp, Color.White.copy(alpha = outlineAlpha)),
        contentAlignment = Alignment.Center,
    ) {
        val shape = picture?.let { StreamAspect.display(it.width, it.height, store.mainAspect(ref)) }
        VideoSurface(
            player,
            if (fit && shape != null) Modifier.aspectRatio(shape.toFloat()) else Modifier.fillMaxSize(),
        )
        if (player.state != LivePlayer.State.Playing) {
            Icon(Icons.Outlined.Videocam, contentDescription = null, modifier = Modifier.size(28.dp), tint = Theme.textSecondary)
        }
    }
}
