/*
 * Draws a 20 dp sound icon and then a semibold 15 sp sound label, both in the tint passed to
 * invoke.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class CameraScreenSoundLabel(
    private val heard: Boolean,
    private val player: LivePlayer,
) : @Composable (Color) -> Unit {
    @Composable override fun invoke(tint: Color) {
        // The icon's on state is fixed at construction, while availability is read from the player
        // on every invoke.
        SoundIcon(on = heard, available = player.soundAvailable, modifier = Modifier.size(20.dp), tint = tint)
        Text(S.sound, color = tint, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
