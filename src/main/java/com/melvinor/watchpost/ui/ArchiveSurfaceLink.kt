/*
 * Ties a player's decoder to the surface's lifetime: each new surface gets a fresh VideoDecoder
 * attached to the player, and destruction detaches and closes it.
 */
package com.melvinor.watchpost.ui

import android.view.SurfaceHolder

internal class ArchiveSurfaceLink(
    private val player: ArchivePlayer,
) : SurfaceHolder.Callback {
    private var decoder: VideoDecoder? = null

    override fun surfaceCreated(holder: SurfaceHolder) {
        val fresh = VideoDecoder(holder.surface, VideoStats())
        decoder = fresh
        player.attach(fresh)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // A destroy with no decoder held, such as a repeated call, does nothing.
        val current = decoder ?: return
        decoder = null
        player.detach(current)
        current.close()
    }
}
