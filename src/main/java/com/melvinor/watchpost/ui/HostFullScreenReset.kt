/*
 * Disposal handle that takes the host out of full screen and clears its landscape request.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.DisposableEffectResult

internal class HostFullScreenReset(private val host: AppHost) : DisposableEffectResult {
    override fun dispose() {
        host.setFullScreen(false)
        host.requestLandscape(null)
    }
}
