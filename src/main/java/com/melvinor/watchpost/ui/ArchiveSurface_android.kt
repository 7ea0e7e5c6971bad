package com.melvinor.watchpost.ui

import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun ArchiveSurface(player: ArchivePlayer, modifier: Modifier) {
    // `key` recreates the view for a new player; the holder callback is registered in `factory`.
    key(player) {
        // The factory runs once per key, so each player's surface registers exactly one link
        // callback.
        AndroidView(
            factory = { context ->
                SurfaceView(context).apply { holder.addCallback(ArchiveSurfaceLink(player)) }
            },
            modifier = modifier,
        )
    }
}
