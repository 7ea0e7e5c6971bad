package com.melvinor.watchpost.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.melvinor.watchpost.core.ArchiveWindow

/** Seconds under horizontal position [x] in the detail timeline. */
private fun ArchiveModel.timeAt(widthPx: Float, x: Float): Double =
    ArchiveWindow.time(x, widthPx, windowStart, zoom.seconds, day)

/** One gesture on the detail timeline: a tap seeks the playhead, a drag scrubs and seeks on release,
 * a long press followed by a drag selects a range. */
internal suspend fun AwaitPointerEventScope.detailGesture(
    model: ArchiveModel,
    player: ArchivePlayer,
    widthPx: MutableState<Float>,
    scrub: MutableState<Double?>,
) {
    // Taking an already consumed down lets this gesture start even when another handler claimed
    // the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Width is read once per gesture, so every position in this gesture maps against the same
    // width.
    val width = size.width.toFloat()
    widthPx.value = width
    val longPress = awaitLongPressOrCancellation(down.id)
    // Null means the pointer lifted or the wait was cancelled before the long-press timeout; with
    // no pointer still down, it was a tap.
    if (longPress == null) {
        if (currentEvent.changes.none { it.pressed }) {
            player.seek(model.timeAt(width, down.position.x))
            return
        }
        scrub.value = model.timeAt(width, down.position.x)
        drag(down.id) { change ->
            scrub.value = model.timeAt(width, change.position.x)
            change.consume()
        }
        // Seeking happens only once, at release, to the last scrubbed time; clearing afterwards
        // ends the scrub preview.
        scrub.value?.let { player.seek(it) }
        scrub.value = null
        return
    }
    // The anchor stays at the press point, so dragging either way selects between it and the
    // finger.
    val anchor = model.timeAt(width, down.position.x)
    model.selection = ArchiveWindow.selection(anchor, anchor)
    drag(longPress.id) { change ->
        model.selection = ArchiveWindow.selection(anchor, model.timeAt(width, change.position.x))
        change.consume()
    }
}
