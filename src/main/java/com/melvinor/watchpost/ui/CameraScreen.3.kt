package com.melvinor.watchpost.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.melvinor.watchpost.core.ChannelRef
import kotlin.collections.getOrNull
import kotlin.math.roundToInt

/**
 * A neighbouring page shown beside the current one while a swipe is in progress.
 */
@Composable
private fun PageCard(ref: ChannelRef, modifier: Modifier) {
    Box(modifier) {
        // Keying on ref gives each channel its own VideoCam state instead of reusing one across
        // channels.
        key(ref) { VideoCam(ref, Modifier.fillMaxSize(), fit = false, outlineAlpha = 0f) }
    }
}

/**
 * Places the previous card left of the current content, separated by state.value plus a 16dp gap.
 * At density 2 with offset 100 and state 1: 100 - 1 - 32 = 67 px.
 */
private fun pagerOffsetBefore(offset: Int, density: Density, state: MutableState<Int>): IntOffset {
    with(density) {
        return IntOffset(offset - state.value - 16.dp.roundToPx(), 0)
    }
}

/**
 * Mirror of pagerOffsetBefore for the next card: with offset -100, state 1 and density 2 it gives
 * -100 + 1 + 32 = -67 px.
 */
private fun pagerOffsetAfter(offset: Int, density: Density, state: MutableState<Int>): IntOffset {
    with(density) {
        return IntOffset(offset + state.value + 16.dp.roundToPx(), 0)
    }
}

/**
 * Swipe left/right between the channels in [channels]. With fewer than two channels,
 * or when [ref] isn't among them, the content is shown without any swipe handling.
 */
@Composable
internal fun Pager(
    ref: ChannelRef,
    channels: List<ChannelRef>,
    modifier: Modifier,
    onTurn: (ChannelRef) -> Unit,
    content: @Composable () -> Unit,
) {
    val index = channels.indexOf(ref)
    if (channels.size < 2 || index < 0) {
        Box(modifier, contentAlignment = Alignment.TopStart) { content() }
        return
    }
    // getOrNull yields null at either end of the list, so no card is drawn past the first or last
    // channel.
    val before = channels.getOrNull(index - 1)
    val after = channels.getOrNull(index + 1)
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // Starts at 1; the pointer handler writes the measured width into it, and both offset lambdas
    // read it.
    val pageWidth = remember { mutableStateOf(1) }

    Box(
        modifier
            .clipToBounds()
            // Keyed on `ref` and `channels` so the handler is rebuilt for the current neighbours.
            .pointerInput(ref, channels, block = PagerDragHandler(pageWidth, offset, after, before, scope, onTurn)),
        contentAlignment = Alignment.TopStart
    ) {
        // Positive dx reveals the previous channel, negative the next; at zero only the current
        // content is drawn.
        val dx = offset.value.roundToInt()
        if (before != null && dx > 0) {
            // Remembered per dx so the lambda is only rebuilt when the rounded offset changes.
            val offsetBefore = remember<Density.() -> IntOffset>(dx) { { pagerOffsetBefore(dx, this, pageWidth) } }
            PageCard(before, Modifier.offset(offsetBefore))
        }
        if (after != null && dx < 0) {
            val offsetAfter = remember<Density.() -> IntOffset>(dx) { { pagerOffsetAfter(dx, this, pageWidth) } }
            PageCard(after, Modifier.offset(offsetAfter))
        }
        val fullOffset = remember<Density.() -> IntOffset>(dx) { { IntOffset(dx, 0) } }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(fullOffset),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}
