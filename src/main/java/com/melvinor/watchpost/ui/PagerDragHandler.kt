/*
 * Handles horizontal drags that slide a pager between neighbouring channels by driving a shared
 * offset animation. Each drag step snaps the offset, damped towards a missing neighbour. On
 * release the offset either slides a full width out and reports the turn, or springs back to zero.
 * The measured width is published to widthState before gesture detection starts.
 */
package com.melvinor.watchpost.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.melvinor.watchpost.core.ChannelRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PagerDragHandler(
    private val widthState: MutableState<Int>,
    private val drag: Animatable<Float, AnimationVector1D>,
    private val next: ChannelRef?,
    private val previous: ChannelRef?,
    private val scope: CoroutineScope,
    private val onTurn: (ChannelRef) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        widthState.value = size.width
        detectHorizontalDragGestures(
            onDragEnd = {
                val dx = drag.value
                val w = size.width
                // Releasing past a quarter of the width turns the page
                val target = when {
                    dx < -w / 4f -> next
                    dx > w / 4f -> previous
                    else -> null
                }
                scope.launch {
                    if (target != null) {
                        // The offset slides a full width in the release direction: with width 1000
                        // and dx -300, which is past -250, it animates to -1000 before onTurn
                        // runs.
                        drag.animateTo(if (dx < 0f) -size.width.toFloat() else size.width.toFloat(), tween(220))
                        onTurn(target)
                        // Snapping back to zero after onTurn leaves the offset at rest for the new
                        // page.
                        drag.snapTo(0f)
                    } else {
                        drag.animateTo(0f, tween(200))
                    }
                }
            },
            onDragCancel = { scope.launch { drag.animateTo(0f, tween(200)) } },
        ) { change, amount ->
            change.consume()
            val x = drag.value
            val target = x + amount
            // Dragging towards a missing page moves at a quarter of the finger's speed
            val resistHere = (target > 0f && previous == null) || (target < 0f && next == null)
            scope.launch {
                // With offset 40, no previous page and a step of 20, the offset snaps to 45
                // instead of 60.
                drag.snapTo(x + if (resistHere) amount / 4f else amount)
            }
        }
    }
}
