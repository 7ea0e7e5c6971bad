/*
 * Draws the archive timeline for one day of recordings and lets the user pick a zoom, see a
 * whole-day overview, inspect a zoomed detail strip and act on a selected interval.
 * ArchiveTimeline stacks the zoom buttons, Overview, Detail and either SelectionRow or a hint, all
 * reading shared state from ArchiveModel (day, zoom, window bounds, files, selection) and its
 * player. Touch input is handed to overviewGesture and detailGesture, while drawing maps times to
 * pixels through per-canvas xOf lambdas. Each time the player time changes, model.follow is called
 * with it.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.ArchiveClips
import com.melvinor.watchpost.core.ArchiveDay
import com.melvinor.watchpost.core.RecordKind
import com.melvinor.watchpost.core.TimelineZoom
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Fill used only by highlight, for the clip the player is currently on.
 */
private val CurrentClip = Color(0xFFFFD60A)

/**
 * Motion's color also stands in for overview bins whose kind is null.
 */
val RecordKind.color: Color
  get() = when (this) {
    RecordKind.Motion -> Theme.warning
    RecordKind.Alarm -> Theme.offline
    RecordKind.Regular -> Color(0xFF2E6BD6)
    RecordKind.Manual -> Color(0xFFBF5AF2)
  }

val RecordKind.title: String
  get() = when (this) {
    RecordKind.Motion -> S.kindMotion
    RecordKind.Alarm -> S.kindAlarm
    RecordKind.Regular -> S.kindRegular
    RecordKind.Manual -> S.kindManual
  }

val TimelineZoom.title: String
  get() = when (this) {
    TimelineZoom.Day -> S.zoomDay
    TimelineZoom.Hours4 -> S.zoomHours4
    TimelineZoom.Hour -> S.zoomHour
    TimelineZoom.Minutes10 -> S.zoomMinutes10
  }

/**
 * Whether SelectionRow or the hint text is shown depends only on whether model.selection is null.
 */
@Composable
fun ArchiveTimeline(model: ArchiveModel, onExport: () -> Unit, modifier: Modifier = Modifier) {
  val player = model.player
  androidx.compose.foundation.layout.Column(
    modifier = modifier.padding(horizontal = 16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    // Buttons run in reverse declaration order, and the index passed to itemShape is the position
    // in this reversed list, so the first and last buttons get the rounded end shapes.
    val zooms = TimelineZoom.entries.reversed()
    androidx.compose.material3.SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
      zooms.forEachIndexed { index, zoom ->
        SegmentedButton(
          selected = model.zoom == zoom,
          onClick = { model.zoomTo(zoom) },
          shape = androidx.compose.material3.SegmentedButtonDefaults.itemShape(index = index, count = zooms.size),
          label = { androidx.compose.material3.Text(zoom.title, maxLines = 1) }
        )
      }
    }
    Overview(model, Modifier.fillMaxWidth().height(28.dp))
    Detail(model, Modifier.fillMaxWidth().height(64.dp))
    val selection = model.selection
    if (selection != null) {
      SelectionRow(model, selection, onExport)
    } else {
      androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 36.dp),
        contentAlignment = Alignment.Center
      ) {
        androidx.compose.material3.Text(S.selectInterval, color = Theme.textTertiary, fontSize = 12.sp)
      }
    }
  }
  // Keying the effect on the time value restarts it on every change, so the model keeps following
  // playback; a null time is skipped.
  val playerTime = player.time
  LaunchedEffect(playerTime) {
    val time = player.time
    if (time != null) {
      model.follow(time)
    }
  }
}

/**
 * Duration is the difference in seconds truncated by toInt, so a 59.9-second selection reads as
 * 59.
 */
@Composable
private fun SelectionRow(model: ArchiveModel, range: ClosedFloatingPointRange<Double>, onExport: () -> Unit) {
  androidx.compose.foundation.layout.Row(
    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp)).background(Theme.accent.copy(alpha = 0.18f)).padding(start = 12.dp, end = 4.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    androidx.compose.material3.Icon(imageVector = Icons.Outlined.Timer, contentDescription = null, modifier = Modifier.size(20.dp), tint = Theme.accent)
    androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
      androidx.compose.material3.Text(model.timeText(range.start) + "–" + model.timeText(range.endInclusive), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
      androidx.compose.material3.Text(S.duration((range.endInclusive - range.start).toInt()), color = Theme.textSecondary, fontSize = 12.sp)
    }
    androidx.compose.material3.Button(onClick = onExport) { androidx.compose.material3.Text(S.save) }
    // Clearing the selection makes ArchiveTimeline swap this row back to the hint text on the next
    // recomposition.
    androidx.compose.foundation.layout.Box(modifier = Modifier.size(40.dp).clip(CircleShape).clickable { model.selection = null }, contentAlignment = Alignment.Center) {
      androidx.compose.material3.Icon(imageVector = Icons.Filled.Close, contentDescription = S.clearSelection, modifier = Modifier.size(18.dp))
    }
  }
}

@Composable
private fun Overview(model: ArchiveModel, modifier: Modifier) {
  val textMeasurer = rememberTextMeasurer()
  val labelStyle = TextStyle(fontSize = 9.sp, color = Theme.textTertiary)
  // Bins are recomputed only when the file list or day changes, not on every frame or zoom change.
  val bins = remember(model.files, model.day) { ArchiveClips.overview(model.files, model.day) }
  val current = model.player.time
  Canvas(
    modifier = modifier.clip(RoundedCornerShape(6.dp)).background(Theme.panel).pointerInput(model.day, model.zoom) { awaitEachGesture { overviewGesture(model, ArchiveDay.seconds) } }
  ) {
    val w = size.width
    // Maps a time to x across the whole day span: model.day lands at 0 and a time halfway through
    // the span at w / 2.
    val xOf: (Double) -> Float = { t -> ((t - model.day) / ArchiveDay.seconds * w).toFloat() }
    // Bars are scaled against the busiest bin; the floor of 1 keeps the division defined when
    // every bin is empty.
    val maxVal = bins.maxOf { it.count }.coerceAtLeast(1)
    // one bar per 15-minute bin of the day
    val bw = w / 96f
    bins.forEachIndexed { i, bin ->
      if (bin.count == 0) return@forEachIndexed
      // Every non-empty bar is at least 4dp tall, and the busiest one reaches 1dp from the top.
      // With a 28dp canvas, h = 4dp + 20dp × count / maxVal, so a bin at half the maximum is 14dp
      // tall.
      val h = 4.dp.toPx() + (size.height - 8.dp.toPx()) * bin.count / maxVal
      // Bars are inset by half a pixel with one pixel trimmed off the width to leave a gap between
      // neighbours, but never drop below 1.5px wide.
      drawRoundRect(color = (bin.kind ?: RecordKind.Motion).color.copy(alpha = 0.8f), topLeft = Offset(i * bw + 0.5f, size.height - 3.dp.toPx() - h), size = Size(max(1.5f, bw - 1f), h), cornerRadius = CornerRadius(1.dp.toPx()))
    }
    // Hour labels 00, 06, 12 and 18 are placed 4dp right of their hour mark.
    for (h in 0 until 24 step 6) {
      drawText(textMeasurer, h.toString().padStart(2, '0'), Offset(xOf(model.day + h * 3600.0) + 4.dp.toPx(), 2.dp.toPx()), labelStyle)
    }
    // The visible detail window is framed as a faint fill plus an outline, both at least 3dp wide
    // so even the narrowest zoom stays visible on the day-wide scale.
    val x0 = xOf(model.windowStart)
    val x1 = xOf(model.windowEnd)
    drawRoundRect(color = Color.White.copy(alpha = 0.07f), topLeft = Offset(x0, 0.75.dp.toPx()), size = Size(max(3.dp.toPx(), x1 - x0), size.height - 1.5.dp.toPx()), cornerRadius = CornerRadius(4.dp.toPx()))
    drawRoundRect(color = Color.White.copy(alpha = 0.9f), topLeft = Offset(x0, 0.75.dp.toPx()), size = Size(max(3.dp.toPx(), x1 - x0), size.height - 1.5.dp.toPx()), cornerRadius = CornerRadius(4.dp.toPx()), style = Stroke(width = 1.5.dp.toPx()))
    // Playhead line, 1.5dp wide and centred on the current time.
    if (current != null) drawRect(color = Color.White, topLeft = Offset(xOf(current) - 0.75.dp.toPx(), 0f), size = Size(1.5.dp.toPx(), size.height))
  }
}

@Composable
private fun Detail(model: ArchiveModel, modifier: Modifier) {
  val textMeasurer = rememberTextMeasurer()
  val density = LocalDensity.current
  // Time being scrubbed, handed to detailGesture. While it is non-null it overrides the player
  // time for the playhead and drives the floating label.
  val scrubTime: MutableState<Double?> = remember { mutableStateOf(null) }
  val player = model.player
  val playerCurrent = player.current
  val effectiveTime = scrubTime.value ?: player.time
  // Canvas width used to place the scrub label. Nothing in this function writes it; it starts at 1
  // and is handed to detailGesture.
  val widthPx = remember { mutableStateOf(1f) }
  Box(modifier) {
    Canvas(
      modifier = Modifier.matchParentSize().clip(RoundedCornerShape(6.dp)).background(Theme.panel).pointerInput(model, density) { awaitEachGesture { detailGesture(model, player, widthPx, scrubTime) } }
    ) {
      val w = size.width
      val windowStart = model.windowStart
      val seconds = model.zoom.seconds
      // Maps a time into the detail window: windowStart lands at 0 and windowStart + zoom.seconds
      // at w.
      val xOf: (Double) -> Float = { t -> ((t - windowStart) / seconds * w).toFloat() }
      val top = 10.dp.toPx()
      val blockHeight = 34.dp.toPx()
      model.files.forEach { file ->
        if (file.end <= windowStart || file.begin >= model.windowEnd) return@forEach
        // Blocks are clamped to the canvas so partially visible files start or stop at the edge,
        // and are kept at least 3dp wide.
        val x0 = max(0f, xOf(file.begin))
        val x1 = min(w, xOf(file.end))
        val blockSize = Size(max(3.dp.toPx(), x1 - x0), blockHeight)
        if (file == playerCurrent) {
          highlight(Offset(x0, top), blockSize)
        } else {
          drawRoundRect(color = file.kind.color, topLeft = Offset(x0, top), size = blockSize, cornerRadius = CornerRadius(1.5.dp.toPx()))
        }
      }
      // The ruler is drawn after the blocks so ticks and labels sit on top of them.
      ruler(model, textMeasurer, xOf)
      model.selection?.let { range ->
        if (range.endInclusive > windowStart && range.start < model.windowEnd) {
          val sx0 = max(0f, xOf(range.start))
          val sx1 = min(w, xOf(range.endInclusive))
          drawRect(color = Theme.accent.copy(alpha = 0.22f), topLeft = Offset(sx0, 0f), size = Size(max(2.dp.toPx(), sx1 - sx0), size.height))
          // An edge bar is drawn only when that edge itself is in view, so a selection running
          // past the window shows no bar on the cut side.
          if (xOf(range.start) >= 0f) drawRect(color = Theme.accent, topLeft = Offset(sx0, 0f), size = Size(2.dp.toPx(), size.height))
          if (xOf(range.endInclusive) <= w) drawRect(color = Theme.accent, topLeft = Offset(sx1 - 2.dp.toPx(), 0f), size = Size(2.dp.toPx(), size.height))
        }
      }
      // The playhead shows only when the time is inside the window, bounds included; it is a 2dp
      // line with a 12×7dp cap at the top.
      if (effectiveTime != null && effectiveTime >= windowStart && effectiveTime <= model.windowEnd) {
        val x = xOf(effectiveTime)
        drawRect(color = Color.White, topLeft = Offset(x - 1.dp.toPx(), 0f), size = Size(2.dp.toPx(), size.height))
        drawRoundRect(color = Color.White, topLeft = Offset(x - 6.dp.toPx(), 0f), size = Size(12.dp.toPx(), 7.dp.toPx()), cornerRadius = CornerRadius(2.dp.toPx()))
      }
    }
    val scrub = scrubTime.value
    if (scrub != null) {
      // The label starts 30dp left of the scrub point, clamped so it neither starts before 0 nor
      // extends past width − 64dp. A scrub point 10px from the left edge gives a negative value,
      // which clamps to 0.
      val labelX = with(density) { min(max(0f, ((scrub - model.windowStart) / model.zoom.seconds * widthPx.value).toFloat() - 30.dp.toPx()), widthPx.value - 64.dp.toPx()).toDp() }
      Text(text = model.timeText(scrub), modifier = Modifier.padding(start = labelX).align(Alignment.TopStart).background(Color.White, RoundedCornerShape(5.dp)).padding(horizontal = 6.dp, vertical = 2.dp), color = Color.Black, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
    }
  }
}

/**
 * Layers three rectangles. A yellow one grown by 2.5dp, then a panel-coloured one grown by 1dp,
 * then the yellow block itself. The result is a 1.5dp yellow ring separated from the block by a
 * 1dp gap.
 */
private fun DrawScope.highlight(topLeft: Offset, size: Size) {
  val g = 2.5.dp.toPx()
  val outlineWidth = 1.dp.toPx()
  drawRoundRect(color = CurrentClip, topLeft = Offset(topLeft.x - g, topLeft.y - g), size = Size(size.width + g * 2f, size.height + g * 2f), cornerRadius = CornerRadius(3.dp.toPx()))
  drawRoundRect(color = Theme.panel, topLeft = Offset(topLeft.x - outlineWidth, topLeft.y - outlineWidth), size = Size(size.width + outlineWidth * 2f, size.height + outlineWidth * 2f), cornerRadius = CornerRadius(2.dp.toPx()))
  drawRoundRect(color = CurrentClip, topLeft = topLeft, size = size, cornerRadius = CornerRadius(1.5.dp.toPx()))
}

private fun DrawScope.ruler(model: ArchiveModel, textMeasurer: TextMeasurer, xOf: (Double) -> Float) {
  val zoom = model.zoom
  val windowStart = model.windowStart
  val labelStyle = TextStyle(fontSize = 9.5.sp, color = Color(0xFF7A7A7F))
  // First tick at or after windowStart on the grid where t + offset is a multiple of minorTick.
  // With minorTick 60, offset 30 and windowStart 125, ceil(155/60) = 3, giving 180 − 30 = 150.
  var t = ceil((windowStart + model.offset) / zoom.minorTick) * zoom.minorTick - model.offset
  while (t <= model.windowEnd) {
    val relative = t - model.day
    // non-negative remainder, so ticks before the day start are classified correctly
    var rel = relative % zoom.majorTick
    if (rel != 0.0 && sign(rel) != sign(zoom.majorTick)) {
      rel += zoom.majorTick
    }
    // Major ticks are those within half a second of a majorTick multiple from the day start,
    // absorbing rounding drift from adding minorTick repeatedly. With majorTick 3600 and relative
    // −3599.8, the remainder becomes 0.2, which is major.
    val major = rel < 0.5 || zoom.majorTick - rel < 0.5
    val x = xOf(t)
    val tickHeight = 8.dp.toPx().takeIf { major } ?: 4.dp.toPx()
    drawRect(color = Color(0xFF3A3A3E), topLeft = Offset(x, size.height - tickHeight), size = Size(1.dp.toPx(), tickHeight))
    // Labels within 16dp of either edge are skipped so they are not cut off; the rest are centred
    // on their tick, 10dp above the bottom.
    if (major && x > 16.dp.toPx() && x < size.width - 16.dp.toPx()) {
      val textResult = textMeasurer.measure(model.shortTimeText(t), labelStyle)
      drawText(textResult, topLeft = Offset(x - textResult.size.width / 2f, size.height - 10.dp.toPx() - textResult.size.height))
    }
    // The loop includes windowEnd itself, so a tick falling exactly on the right edge is drawn.
    t += zoom.minorTick
  }
}
