package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.ChannelRef

private fun pagerPage(state: MutableState<Int>): Int = state.value

private fun setPagerPage(
    state: MutableState<Int>,
    newPage: Int,
) {
    // Writing the state value makes every reader of this state recompose or re-place.
    state.value = newPage
}

// Horizontal offset of the previous page: total minus the current page value, no vertical shift.
private fun pagerOffsetBefore(
    total: Int,
    state: MutableState<Int>,
    density: Density,
): IntOffset =
    with(density) {
        val page = pagerPage(state)
        // With total 1080 and page 2 this gives IntOffset(1078, 0); the page value is used as raw
        // pixels, not converted through density.
        IntOffset(total - page, 0)
    }

// Horizontal offset of the next page: total plus the current page value, no vertical shift.
private fun pagerOffsetAfter(
    total: Int,
    state: MutableState<Int>,
    density: Density,
): IntOffset =
    with(density) {
        val page = pagerPage(state)
        // With total 1080 and page 2 this gives IntOffset(1082, 0).
        IntOffset(total + page, 0)
    }

/**
 * One card in the camera pager: a video icon, the channel name and, when the
 * device is known, a device/channel footer, rendered on the idle tile surface.
 */
@Composable
private fun PageCard(
    ref: ChannelRef,
    modifier: Modifier,
) {
    val store = LocalStore.current
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(Theme.tileIdle)
                .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.Videocam,
            contentDescription = null,
            tint = Theme.textSecondary,
            modifier = Modifier.size(28.dp),
        )
        // A null lookup falls back to the channel number, so the card always shows a title.
        val channelInfo = store.channel(ref)
        Text(
            text = channelInfo?.name ?: S.channelNumber(ref.channel),
            color = Theme.textSecondary,
            fontWeight = FontWeight.SemiBold,
            fontSize = 17.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The footer is shown only when the device lookup returns non-null.
        store.device(ref.deviceID)?.let { device ->
            Text(
                text = S.deviceChannel(device.name, ref.channel),
                color = Theme.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A translucent dark circular button of the given size in dp with a thin white
 * border; the content is centered inside it.
 */
@Composable
internal fun GlassButton(
    onClick: () -> Unit,
    size: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first, so any padding it adds sits outside the circle. The fill
    // uses alpha 0xB3, about 70 percent. The border is drawn after the fill, so it sits on top of
    // it.
    Box(
        modifier =
            modifier
                .size(size.dp)
                .background(Color(0xB3303034), CircleShape)
                .border(0.5.dp, Color.White.copy(alpha = 0.14f), CircleShape)
                .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
