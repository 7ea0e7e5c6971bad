package com.melvinor.watchpost.ui

import android.view.SurfaceHolder

/** Joins a live view's surface to its [LivePlayer]: each surface gets a decoder of its own that
 *  reports into [stats], attached while the surface exists. */
internal class SurfaceLink(
    private val player: LivePlayer,
    private val stats: VideoStats,
) : SurfaceHolder.Callback {
    private var decoder: VideoDecoder? = null

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The attach replays the player's buffered GOP, so a new surface shows a picture at once.
        val fresh = VideoDecoder(holder.surface, stats)
        decoder = fresh
        player.attach(fresh)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The player is detached before the decoder closes, so nothing is pushed to a closed one.
        val current = decoder ?: return
        decoder = null
        player.detach(current)
        current.close()
    }
}
