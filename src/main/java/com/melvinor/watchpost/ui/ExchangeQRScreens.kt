/*
 * Shows an exchange code as QR on one phone and reads it with the camera on the other.
 * ExchangeQRScreen draws either one fixed code or a series whose frame is chosen from elapsed
 * time; it keeps the screen on and closes itself when the lifetime runs out. QRCodeImage paints
 * each matrix onto a canvas. ScanQRScreen tries each scanned text as a single code first, and
 * otherwise feeds it to a series receiver that gathers frames and reports progress. A finished
 * flag stops later scan callbacks from calling onFound a second time.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvinor.watchpost.core.ExchangeQR
import com.melvinor.watchpost.core.ExchangeQRSeries

import kotlin.time.Clock

import kotlinx.coroutines.delay

/** How long the shown code stays before the screen closes itself, in milliseconds. */
private const val CODE_LIFETIME_MS = 300_000L

/** Frames a series shows per second. */
private const val FRAMES_PER_SECOND = 5

/**
 * A QR code drawn from a matrix: a white square with the quiet zone built in, black modules on
 * it.
 */
@Composable
fun QRCodeImage(matrix: QRMatrix, modifier: Modifier = Modifier) {
    Canvas(modifier.semantics { contentDescription = S.qrDescription }) {
        // The silent zone is part of the code: a phone camera needs it to find the edge.
        drawRect(Color.White)
        // Four modules of margin on each side, so modules counts the code plus both margins.
        val quiet = 4
        val modules = matrix.size + quiet * 2
        // Cells are whole pixels, truncated and at least 1. A 21-module matrix gives 29 modules,
        // so a 600x700 canvas gets 600 / 29 = 20.68, which becomes 20 px cells and a 580 px code.
        val cell = (minOf(size.width, size.height) / modules).toInt().coerceAtLeast(1)
        val codeSide = cell * modules
        // Centers the code square and then steps past the margin. In the example, (600 - 580) / 2
        // = 10, plus 4 * 20 = 80, so the first module starts at x = 90.
        val originX = (size.width - codeSide) / 2f + quiet * cell
        val originY = (size.height - codeSide) / 2f + quiet * cell
        for (y in 0 until matrix.size) {
            var x = 0
            while (x < matrix.size) {
                if (!matrix.dark(x, y)) {
                    x++
                    continue
                }
                // Runs of dark modules become one rect: far fewer draw calls on a big code.
                val runStart = x
                // Leaves x just past the run. The rect width is cell times the run length, and the
                // outer loop carries on from the first light module.
                while (x < matrix.size && matrix.dark(x, y)) x++
                drawRect(
                    color = Color.Black,
                    topLeft = Offset(originX + runStart * cell, originY + y * cell),
                    size = Size(cell * (x - runStart).toFloat(), cell.toFloat())
                )
            }
        }
    }
}

/**
 * Formats milliseconds as minutes:seconds and drops partial seconds. 299,950 gives 299 s, shown as
 * "4:59"; 65,000 gives "1:05". Negative input shows as "0:00".
 */
private fun clock(milliseconds: Long): String {
    val clamped = (milliseconds / 1000).coerceAtLeast(0)
    return "${clamped / 60}:${(clamped % 60).toString().padStart(2, '0')}"
}

/**
 * Shows the code of [show] on this device for the other phone's camera, with the instructions
 * for the scanning side.
 *
 * The screen stays awake while shown, and closes itself after [CODE_LIFETIME_MS].
 */
@Composable
fun ExchangeQRScreen(show: QRShow, onClose: () -> Unit) {
    val host = LocalHost.current
    // The screen is kept on only while this screen is in composition; leaving it turns the flag
    // back off.
    DisposableEffect(Unit) {
        host.keepScreenOn(true)
        onDispose {
            host.keepScreenOn(false)
        }
    }

    // The start time is taken once. Elapsed is measured against it, not by counting ticks, so a
    // late delay does not make the countdown drift.
    val started = remember { Clock.System.now().toEpochMilliseconds() }
    var elapsed by remember { mutableLongStateOf(0L) }
    // Polls every 100 ms until elapsed reaches the lifetime, then closes. With a Unit key this
    // runs once for the life of the screen.
    LaunchedEffect(Unit) {
        while (elapsed < CODE_LIFETIME_MS) {
            delay(100)
            elapsed = Clock.System.now().toEpochMilliseconds() - started
        }
        onClose()
    }

    // The same elapsed time drives the animation: the frame shown follows from it.
    val animated = show is QRShow.Series
    // Five frames per second, so 1,250 ms gives frame 6. Elapsed changes every 100 ms, so the
    // frame moves on about every second tick. The index keeps growing and is passed straight to
    // sender.frame. A single code always uses frame 0.
    val frame = if (animated) (elapsed * FRAMES_PER_SECOND / 1000).toInt() else 0

    // Keyed on show and frame, so the matrix is rebuilt only when the frame changes, not on each
    // 100 ms tick. A single code is built once.
    val matrix = remember(show, frame) {
        // The cast is needed because the animated flag does not smart-cast show.
        QRCoder.matrix(if (animated) (show as QRShow.Series).sender.frame(frame) else show.text)
    }

    ExchangePage(S.qrTitle, onClose) {
        Text(
            text = if (show is QRShow.Series) S.qrShowStill else S.qrShowSingle,
            color = Theme.textSecondary,
            fontSize = 14.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(top = 12.dp)
        )
        Box(
            modifier = Modifier
                .padding(top = 16.dp)
                .fillMaxWidth()
                .aspectRatio(1f),
            contentAlignment = Alignment.Center
        ) {
            // QRCoder.matrix can return null; in that case a warning takes the place of the code.
            if (matrix != null) {
                QRCodeImage(matrix, Modifier.fillMaxSize())
            } else {
                // No matrix could be built for this text.
                Text(S.codeTooBig, color = Theme.warning, fontSize = 14.sp)
            }
        }
        Section {
            Note(
                title = S.howToScan,
                text = if (show is QRShow.Series) S.howToScanSeries(show.sender.blockCount)
                else S.howToScanSingle
            )
            Divider()
            Note(title = S.password, text = S.qrPasswordAside)
            Divider()
            Note(
                title = S.qrHoldsPasswords,
                text = S.qrHoldsPasswordsNote
            )
            Divider()
            // Countdown to the screen closing itself.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = S.timeLeft,
                    color = Color.White,
                    fontSize = 16.sp,
                    modifier = Modifier.weight(1f)
                )
                // The last tick can push elapsed slightly past the lifetime. clock clamps the
                // negative remainder, so it shows 0:00.
                Text(clock(CODE_LIFETIME_MS - elapsed), color = Theme.textSecondary, fontSize = 16.sp)
            }
        }
        Button(onClick = onClose, modifier = Modifier.fillMaxWidth().padding(top = 18.dp)) {
            Text(S.cancel)
        }
    }
}

/** A labeled instruction. */
@Composable
private fun Note(title: String, text: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(title, color = Color.White, fontSize = 16.sp)
        Text(
            text = text,
            color = Theme.textSecondary,
            fontSize = 13.sp,
            lineHeight = 17.sp
        )
    }
}

/**
 * The scanner: reads codes shown on another device into an exchange code.
 *
 * A single code completes immediately; a series collects frames and reports its progress.
 * A damaged frame clears the progress shown.
 */
@Composable
fun ScanQRScreen(onFound: (String) -> Unit, onClose: () -> Unit) {
    // The system back gesture closes the scanner, just like the arrow button.
    BackHandler(true, onClose)
    val feedback = LocalHapticFeedback.current
    // The receiver is remembered, so frames from separate scan callbacks build up in one place
    // across recompositions.
    val receiver = remember { ExchangeQRSeries.Receiver() }
    var progress by remember { mutableStateOf<Double?>(null) }
    // Once a result has been delivered, the scanner may still call back; this flag makes those
    // calls do nothing.
    var finished by remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        CodeScanner(Modifier.fillMaxSize()) { text ->
            if (!finished) {
                // A text that parses as a single code ends the scan at once; anything else is
                // treated as a possible series frame.
                val code = ExchangeQR.code(text)
                if (code != null) {
                    finished = true
                    onFound(code)
                } else {
                    // Rank is read before add and compared after it. A scan that does not raise
                    // the rank, such as a frame already held, gives no tick.
                    val before = receiver.rank
                    when (val update = receiver.add(text)) {
                        is ExchangeQRSeries.Update.Complete -> {
                            finished = true
                            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            onFound(update.code)
                        }
                        is ExchangeQRSeries.Update.Collecting -> {
                            // A haptic tick per new frame, not per scan callback.
                            if (receiver.rank > before) {
                                feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            }
                            // Progress is a fraction; at 0.437 the panel shows a bar and "43%".
                            progress = receiver.progress
                        }
                        is ExchangeQRSeries.Update.Damaged -> {
                            // A damaged frame gets its own haptic and clears the progress.
                            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            // Setting progress to null switches the bottom panel back to the plain
                            // prompt until the next collecting update.
                            progress = null
                        }
                        is ExchangeQRSeries.Update.Ignored -> Unit
                    }
                }
            }
        }

        Row(
            modifier = Modifier.statusBarsPadding().fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose) { BackArrow(Color.White) }
            Text(
                S.scanTitle, color = Color.White,
                fontSize = 18.sp, fontWeight = FontWeight.SemiBold
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(16.dp)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // When progress is null the prompt is shown. Otherwise the bar and a percentage
            // appear, and toInt truncates the percentage, so 0.999 shows as "99%".
            progress?.let { done ->
                LinearProgressIndicator(
                    progress = { done.toFloat() },
                    modifier = Modifier.fillMaxWidth()
                )
                Text(
                    S.scanSeries("${(done * 100).toInt()}%"),
                    color = Color.White, fontSize = 14.sp
                )
            } ?: Text(S.scanPrompt, color = Color.White, fontSize = 14.sp)
        }
    }
}
