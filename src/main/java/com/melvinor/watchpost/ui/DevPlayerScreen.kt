/*
 * Runs one live player for a stream and shows its picture repeated across a grid of tiles, each
 * tile with its own statistics object, above a text report. Playback runs only while the
 * foreground flow reports true. A once-per-second loop reads the player, its clock and the
 * per-tile stats into a list of lines held in Compose state, and rewriting that state makes the
 * report redraw. The grid size comes from the tile count, and each surface's aspect ratio comes
 * from the picture size the player reports.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.StreamAspect
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.ceil
import kotlin.math.sqrt
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Diagnostic screen for one stream. The picture of a single [LivePlayer] is shown in
 * [DevHooks.Player.tiles] tiles, each with its own [VideoStats], laid out in 16:9 cells with the
 * surface letterboxed inside its cell. Below the tiles a status report, refreshed every second,
 * shows the player state, the announced picture size, the per-tile frame counts and the decoding
 * latency; every tenth report is also written to the log.
 */
@Composable
fun DevPlayerScreen(
    hooks: DevHooks.Player,
    foreground: StateFlow<Boolean>,
    modifier: Modifier = Modifier,
) {
    val source = hooks.source
    // The player and the per-tile stats are created on first composition and kept across
    // recompositions, so the tile count is fixed at that point.
    val livePlayer = remember { LivePlayer() }
    val tileStats = remember { List(hooks.tiles) { VideoStats() } }
    val entries = remember { mutableStateOf<List<String>>(emptyList()) }

    LaunchedEffect(source, foreground) {
        // collectLatest cancels the previous value's block when a new one arrives, so a run still
        // suspended is abandoned once the flow turns false.
        foreground.collectLatest { visible -> if (visible) livePlayer.run(source) }
    }

    // Re-applied whenever the sound flag changes.
    LaunchedEffect(hooks.sound) { livePlayer.audioEnabled = hooks.sound }

    // Keyed on Unit, so it starts once and stops only when the screen leaves composition, when it
    // is cancelled at the delay.
    LaunchedEffect(Unit) {
        DevTools.decoders().forEach { DevTools.log("decoder: $it") }
        val started = TimeSource.Monotonic.markNow()
        // Frames rendered at the previous tick, to derive the rate since then.
        var lastRendered = tileStats.map { it.rendered }
        // Starts at zero, so the first report's increment equals the total frame count.
        var lastFrames = 0L
        var ticks = 0
        while (true) {
            delay(1.seconds)
            ticks++
            entries.value = buildList {
                // Bitrate is divided by 1000 and truncated, so 1_234_567.0 shows as 1234; a null
                // bitrate shows as 0.
                add(
                    "${started.elapsedNow().inWholeSeconds}s ${describe(livePlayer.state)} " +
                        "${livePlayer.codec ?: "-"} " +
                        "${livePlayer.pictureSize?.let { "${it.width}×${it.height}" } ?: "-"} " +
                        "${livePlayer.transport?.rawValue ?: "-"} " +
                        "${(livePlayer.bitrate ?: 0.0).div(1000).toInt()} kbit/s " +
                        "sound ${livePlayer.soundAvailable ?: "-"}",
                )
                add(
                    "stream: ${livePlayer.clock.frames} frames " +
                        "(+${livePlayer.clock.frames - lastFrames}), lag ${livePlayer.clock.lagMillis} ms",
                )
                // Updated after its line is built so the next increment covers exactly one tick.
                lastFrames = livePlayer.clock.frames
                add(
                    "decoders: ${tileStats.count { it.decoder != null }} of ${tileStats.size} " +
                        "(${tileStats.count { it.decoder != null && it.hardware }} hardware)",
                )
                // Maximum latency is read only on every tenth tick, the same ticks whose report
                // goes to the log.
                val summarise = ticks % 10 == 0
                tileStats.forEachIndexed { index, stats ->
                    add(
                        "#${index + 1} ${stats.decoder ?: "-"}" +
                            (stats.decoder?.let { if (stats.hardware) "" else " (software)" } ?: "") +
                            " in ${stats.submitted} out ${stats.rendered}" +
                            " (+${stats.rendered - lastRendered[index]})" +
                            " dropped ${stats.dropped} opened ${stats.opened}" +
                            " latency ${stats.latencyMillis} ms" +
                            (if (summarise) " max ${stats.takeMaxLatency()} ms" else "") +
                            (stats.failure?.let { " · $it" } ?: ""),
                    )
                }
                // Snapshot taken after all tile lines are built, so each "+n" is the frames
                // rendered since the previous tick.
                lastRendered = tileStats.map { it.rendered }
                add(DevTools.memory())
            }
            // Logs the list just assigned, so the log matches what the screen shows.
            if (ticks % 10 == 0) entries.value.forEach { DevTools.log(it) }
        }
    }
    // Near-square grid, for example 5 tiles gives ceil(2.236) = 3 columns, rows of 3 and 2. At
    // least one tile is required, because 0 columns makes chunked throw.
    val columns = ceil(sqrt(hooks.tiles.toDouble())).toInt()
    val display = livePlayer.pictureSize
        ?.let { StreamAspect.display(it.width, it.height, null) } ?: (16.0 / 9.0)
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Theme.gridBackground)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            tileStats.indices.chunked(columns).forEach { indices ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    indices.forEach { tile ->
                        Box(
                            modifier = Modifier.weight(1f)
                                .aspectRatio(16f / 9f)
                                .background(Color.Black),
                            contentAlignment = Alignment.Center,
                        ) {
                            VideoSurface(
                                livePlayer,
                                Modifier.aspectRatio(display.toFloat(), display < 16.0 / 9.0),
                                tileStats[tile],
                            )
                        }
                    }
                    // Pads a short last row with weighted spacers so its cells keep the same width
                    // as full rows.
                    repeat(columns - indices.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        Text(
            text = hooks.title,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color.White,
        )
        entries.value.forEach { line ->
            Text(
                text = line,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 1.dp),
                color = Theme.textSecondary,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 14.sp,
            )
        }
    }
}

/**
 * Exhaustive over the states. Only Failed carries text, its message.
 */
private fun describe(state: LivePlayer.State): String = when (state) {
    LivePlayer.State.Idle -> "idle"
    LivePlayer.State.Connecting -> "connecting"
    LivePlayer.State.Playing -> "playing"
    is LivePlayer.State.Failed -> "failed: ${state.message}"
}
