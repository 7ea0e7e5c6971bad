/*
 * On disposal, leaves full screen and clears the host's landscape request.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.DisposableEffectResult

private class HostDisposer(
    private val host: AppHost,
) : DisposableEffectResult {
    override fun dispose() {
        host.setFullScreen(false)
        host.requestLandscape(null)
    }
}
