package com.melvinor.watchpost.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.melvinor.watchpost.core.ArchiveWindow
import kotlin.math.abs

/** Overview radius under horizontal position [x]. */
private fun ArchiveModel.overviewTimeAt(widthPx: Float, x: Float, overviewSpan: Double): Double =
    ArchiveWindow.time(x, widthPx, day, overviewSpan, day)

/** One gesture on the overview radius: a tap seeks the playhead, a drag past the touch slop pans the
 * detail window. */
internal suspend fun AwaitPointerEventScope.overviewGesture(model: ArchiveModel, span: Double) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val width = size.width.toFloat()
    var dragged = false
    drag(down.id) { change ->
        if (abs(change.position.x - down.position.x) > viewConfiguration.touchSlop) {
            dragged = true
        }
        if (dragged) {
            model.centre(model.overviewTimeAt(width, change.position.x, span))
            change.consume()
        }
    }
    // Movement that never passed the slop counts as a tap at the original down position.
    if (!dragged) {
        model.player.seek(model.overviewTimeAt(width, down.position.x, span))
    }
}
