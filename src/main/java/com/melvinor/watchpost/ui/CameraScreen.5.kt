package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.StreamQuality

// --- Bars --------------------------------------------------------------------

@Composable
internal fun ActionButton(
    modifier: Modifier,
    on: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable (Color) -> Unit,
) {
    // The content color follows only enabled, not on, so a selected but disabled button still
    // shows tertiary text on the accent background.
    val fg = if (enabled) Color.White else Theme.textTertiary
    // Padding comes after clickable, so the tap target spans the full rounded background; a
    // disabled button ignores taps but keeps its on or off color.
    Row(
        modifier = modifier
            .heightIn(min = 46.dp)
            .background(if (on) Theme.accent else Theme.row, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) { content(fg) }
}

// Setters for the camera screen's state holders.
private fun setChannelRef(state: MutableState<ChannelRef>, v: ChannelRef) { state.value = v }
private fun setStreamQuality(state: MutableState<StreamQuality>, v: StreamQuality) { state.value = v }

/**
 * Passing null clears the current toast.
 */
private fun setSnapshotToast(state: MutableState<SnapshotToast?>, toast: SnapshotToast?) {
    state.value = toast
}
