/*
 * Embeds an Android SurfaceView in Compose and registers a SurfaceLink callback on its holder for
 * the given player, using a fresh VideoStats when the caller passes none.
 */
package com.melvinor.watchpost.ui

import android.content.Context
import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun VideoSurface(player: LivePlayer, modifier: Modifier, stats: VideoStats? = null) {
    // Recreate the view when the player or stats holder changes.
    key(player, stats) {
        // AndroidView calls this factory only when it creates the view, so changes to player or
        // stats take effect only through the enclosing key.
        val factory: (Context) -> SurfaceView = remember(player, stats) {
            { context ->
                SurfaceView(context).apply { holder.addCallback(SurfaceLink(player, stats ?: VideoStats())) }
            }
        }
        AndroidView(factory = factory, modifier = modifier)
    }
}
