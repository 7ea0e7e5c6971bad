package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.outlined.Hd
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.VideocamOff
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.EventRingSeverity
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.StreamAspect
import com.melvinor.watchpost.core.StreamQuality
import kotlinx.coroutines.flow.collectLatest

/**
 * A single grid tile: live video with the channel name, sound and event badges, a placeholder
 * when there's no picture, and a ring while an event is glowing. Keeps its own [LivePlayer]
 * unless [player] is supplied.
 */
@Composable
fun CameraTile(
    ref: ChannelRef,
    quality: StreamQuality?,
    modifier: Modifier = Modifier,
    player: LivePlayer? = null,
    showsTitle: Boolean = true,
    /** Follow the channel name with the device name. */
    showsDevice: Boolean = false,
    /** Tap action; with [onHide] null too, the tile takes no taps. */
    onOpen: (() -> Unit)? = null,
    /** Null hides the menu entry. */
    onHide: (() -> Unit)? = null,
) {
    val store = LocalStore.current
    val foreground = LocalForeground.current

    // Created on every first composition and kept across recompositions, but only used when no
    // [player] is passed in.
    val owned = remember { LivePlayer() }
    val activePlayer = player ?: owned
    val device = store.device(ref.deviceID)
    val channel = store.channel(ref)
    val effectiveQuality = quality ?: store.gridQuality(ref)
    val offline = channel?.status == ChannelInfo.Status.Offline
    val source = store.liveSource(ref, effectiveQuality)
    val heard = store.heard == ref
    val playing = activePlayer.state == LivePlayer.State.Playing

    /** Playback follows the app's foreground state, restarting each time it changes. */
    LaunchedEffect(activePlayer, source, offline) {
        // With no source, or while offline, nothing starts. Any playback from an earlier run was
        // already stopped when that run was cancelled by the key change.
        if (source == null || offline) return@LaunchedEffect
        // collectLatest cancels the running block whenever the foreground flag changes, so going
        // to the background ends the wait below and stops the player. Coming back starts it again.
        // The run holds playback open until the app leaves the foreground, a key changes, or the
        // tile leaves composition; its cancellation stops the player.
        foreground.collectLatest { inFront -> runWhenEnabled(activePlayer, source, inFront) }
    }

    /**
     * Sound from the main stream, for a heard tile whose picture stream carries no audio track.
     * On DVRIP the copy drops the DVRIP session.
     */
    val audioSource = if (heard && playing && !activePlayer.streamHasAudio && activePlayer.soundAvailable != false) {
        // Sound availability that is still unknown (null) counts as possible; only a known false
        // suppresses the extra audio. A missing main source also leaves this null.
        store.liveSource(ref, StreamQuality.Main)?.let { main ->
            if (activePlayer.transport == LiveTransport.Dvrip && main.dvrip != null) main.copy(dvrip = null) else main
        }
    } else {
        null
    }
    LaunchedEffect(activePlayer, audioSource) {
        // A null source starts nothing. Audio from an earlier run was stopped when that run was
        // cancelled.
        if (audioSource == null) return@LaunchedEffect
        // Same foreground-following pattern as the video effect: audio runs in front and stops on
        // any cancellation.
        foreground.collectLatest { inFront -> runAudioWhenEnabled(activePlayer, audioSource, inFront) }
    }
    LaunchedEffect(activePlayer, heard) { activePlayer.audioEnabled = heard }

    val volume = store.volume
    // Keyed on the read volume so the effect reruns, and pushes the store's value, whenever the
    // volume changes.
    LaunchedEffect(activePlayer, volume) { activePlayer.volume = store.volume }
    // Stops audio when the tile leaves or the player is swapped, whether or not the audio effect
    // ever started it.
    DisposableEffect(activePlayer) { AudioDisposer(activePlayer) }

    /**
     * Remember the shape the main stream delivers, so the grid can size the tile to the source.
     * Squeezed readings are not stored.
     */
    val picture = activePlayer.pictureSize
    // Keyed on quality too, so a tile switched to sub stops recording shapes from then on.
    LaunchedEffect(picture, effectiveQuality) {
        if (effectiveQuality != StreamQuality.Main || picture == null) return@LaunchedEffect
        if (StreamAspect.isSqueezed(picture.width, picture.height)) return@LaunchedEffect
        // Stored as width over height, e.g. 1920×1080 gives about 1.778.
        store.noteMainAspect(ref, picture.width.toDouble() / picture.height)
    }
    /** The shape the picture is shown at; 16:9 until the stream reports its size. */
    val shape = picture?.let { StreamAspect.display(it.width, it.height, store.mainAspect(ref)) }
        ?: (16.0 / 9.0)
    var menuOpen by remember { mutableStateOf(false) }

    // maxWidth / maxHeight is a plain ratio. A 16:9 picture (1.78) in a 300×300dp box beats 1.0,
    // so it fills the width at about 169dp tall with bands above and below. An unbounded height
    // makes the ratio 0, so the width is filled.
    BoxWithConstraints(
        modifier.background(Theme.tileIdle),
        contentAlignment = Alignment.Center,
    ) {
        /** The picture keeps the stream's shape, banding at whichever edge is tighter. */
        VideoSurface(
            activePlayer,
            if (shape >= maxWidth / maxHeight) Modifier.fillMaxWidth().aspectRatio(shape.toFloat())
            else Modifier.fillMaxHeight().aspectRatio(shape.toFloat(), matchHeightConstraintsFirst = true),
        )
        // Offline covers the tile even if the player still reports playing.
        if (!playing || offline) {
            Box(Modifier.fillMaxSize().background(Theme.tileIdle), contentAlignment = Alignment.Center) {
                // Order sets precedence: offline, then player failure, then a source failure, and
                // a spinner while waiting.
                when {
                    offline -> TilePlaceholder(Icons.Outlined.VideocamOff, S.noSignal)
                    activePlayer.state is LivePlayer.State.Failed ->
                        TilePlaceholder(Icons.Outlined.WarningAmber, (activePlayer.state as LivePlayer.State.Failed).message)
                    // A source failure is shown only when there is no source to play.
                    source == null && store.sourceFailure(ref) != null ->
                        TilePlaceholder(Icons.Outlined.WarningAmber, store.sourceFailure(ref) ?: "")
                    else -> CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = androidx.compose.ui.graphics.Color.White,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }

        /** Ring while an event on this channel is glowing: offline red for alerts, warning otherwise. */
        val glowing = store.events.glowing(ref)
        // Drawn after the picture and placeholder, so the ring sits on top of both.
        glowing?.let {
            Box(
                Modifier.fillMaxSize().border(
                    2.dp,
                    if (it.kind.ringSeverity == EventRingSeverity.Alert) Theme.offline else Theme.warning,
                ),
            )
        }

        // A long press opens the menu even when [onOpen] is null; a tap then does nothing.
        if (onOpen != null || onHide != null) {
            Box(
                Modifier.fillMaxSize().combinedClickable(
                    onClick = { if (onOpen != null) onOpen() },
                    onLongClick = { menuOpen = true },
                ),
            )
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showsTitle) {
                /** On a device with several visible channels the title also carries the number or the device. */
                val title = channel?.name ?: S.channelNumber(ref.channel)
                // With one visible channel, the title alone is shown. With several, it is either
                // "title · device" or "channel number · title".
                val label = if (device != null && device.visibleChannels.size > 1) {
                    if (showsDevice) "$title · ${device.name}" else "${S.channelNumber(ref.channel)} · $title"
                } else {
                    title
                }
                // fill = false lets a short title stay narrow. A long one shrinks and ellipsizes,
                // leaving room for the badges.
                Pill(Modifier.weight(1f, fill = false)) {
                    if (playing) Box(Modifier.size(6.dp).background(Theme.offline, CircleShape))
                    Text(
                        label,
                        color = androidx.compose.ui.graphics.Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // Takes the leftover width so the badges sit at the right edge.
            Spacer(Modifier.weight(1f))
            glowing?.let {
                Pill {
                    Icon(
                        it.kind.icon,
                        contentDescription = S.eventTitle(it.kind, it.event),
                        modifier = Modifier.size(14.dp),
                        tint = it.kind.color,
                    )
                }
            }
            // The sound badge follows the title: tiles without a title show none.
            if (heard && showsTitle) {
                Pill { SoundIcon(true, activePlayer.soundAvailable, Modifier.size(14.dp)) }
            }
            /** HD only on tiles whose quality follows the grid setting. */
            if (showsTitle && quality == null && effectiveQuality == StreamQuality.Main) HDMark()
        }

        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Sound can only be toggled while the tile is playing.
            DropdownMenuItem(
                text = { Text(if (heard) S.soundOff else S.soundOn) },
                onClick = { menuOpen = false; store.toggleSound(ref) },
                leadingIcon = { Icon(if (heard) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, null) },
                enabled = playing,
            )
            // Tiles with a fixed [quality] get no per-tile stream choice.
            if (quality == null) GridStreamItem(ref) { menuOpen = false }
            // Divider before the destructive entry.
            if (onHide != null) {
                androidx.compose.material3.HorizontalDivider()
                DropdownMenuItem(
                    text = { Text(S.gridHide, color = Theme.offline) },
                    onClick = { menuOpen = false; onHide() },
                    leadingIcon = { Icon(Icons.Outlined.VisibilityOff, null, tint = Theme.offline) },
                )
            }
        }
    }
}

/**
 * The per-tile stream choice: SD when the grid feeds this tile from main, HD when from sub.
 * This overrides the grid-quality preference for one channel. HD is disabled while the grid
 * can't show another main stream.
 */
@Composable
fun GridStreamItem(ref: ChannelRef, onDone: () -> Unit) {
    val store = LocalStore.current
    // Reads the effective grid quality, so the entry always offers the opposite stream.
    val onMain = store.gridQuality(ref) == StreamQuality.Main
    // Dropping to SD is always allowed; going to HD needs room for another main stream.
    DropdownMenuItem(
        text = { Text(if (onMain) S.switchToSD else S.switchToHD) },
        onClick = { onDone(); store.setGridQuality(ref, if (onMain) StreamQuality.Sub else StreamQuality.Main) },
        leadingIcon = { Icon(if (onMain) Icons.Outlined.Tv else Icons.Outlined.Hd, null) },
        enabled = onMain || store.canShowMain,
    )
    // A disabled HD entry says why: the grid caps how many main streams it plays at once.
    if (!onMain && !store.canShowMain) {
        Text(
            S.hdLimit(store.mainStreamLimit),
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .widthIn(max = 220.dp),
            color = Theme.textSecondary,
            fontSize = 11.sp,
            lineHeight = 14.sp,
        )
    }
}

/** Small HD badge on a tile playing the main stream. */
@Composable
private fun HDMark() {
    Pill { Text("HD", color = androidx.compose.ui.graphics.Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
}

/** Placeholder drawn inside a tile that has no live picture. */
@Composable
private fun TilePlaceholder(icon: ImageVector, text: String) {
    Column(
        Modifier.padding(start = 8.dp, end = 8.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Theme.textSecondary)
        Text(
            text,
            color = Theme.textSecondary,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2,
        )
    }
}

/** Rounded translucent capsule used for the tile overlays. */
@Composable
private fun Pill(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Row(
        modifier
            .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/**
 * Speaker glyph: muted in the secondary colour when sound is on but the feed has none,
 * otherwise speaker on or off in [tint], falling back to the accent or white.
 */
@Composable
fun SoundIcon(on: Boolean, available: Boolean?, modifier: Modifier = Modifier, tint: androidx.compose.ui.graphics.Color? = null) {
    // Checked first: sound is on but known to be absent. A null availability falls through to the
    // normal speaker.
    if (on && available == false) {
        Icon(Icons.AutoMirrored.Filled.VolumeOff, contentDescription = S.noSound, modifier = modifier, tint = Theme.textSecondary)
    } else if (on) {
        Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = S.soundOff, modifier = modifier, tint = tint ?: Theme.accent)
    } else {
        Icon(Icons.AutoMirrored.Filled.VolumeOff, contentDescription = S.soundOn, modifier = modifier, tint = tint ?: androidx.compose.ui.graphics.Color.White)
    }
}

@Composable
fun StatusDot(status: ChannelInfo.Status?, modifier: Modifier = Modifier) {
    // A null status, or any status other than online or offline, gets the tertiary colour.
    val color = when (status) {
        ChannelInfo.Status.Online -> Theme.online
        ChannelInfo.Status.Offline -> Theme.offline
        else -> Theme.textTertiary
    }
    Box(modifier.size(8.dp).background(color, CircleShape))
}

/** Centered Material-style empty state (the 52dp symbol + title + description + optional actions and hint). */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    text: String,
    modifier: Modifier = Modifier,
    action: String? = null,
    onAction: () -> Unit = {},
    second: String? = null,
    onSecond: () -> Unit = {},
    hint: String? = null,
) {
    /** Pulled up by the tab bar's height. */
    val tabInset = LocalTabBarInset.current
    Column(
        modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp)
            .padding(bottom = tabInset),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(52.dp), tint = Theme.textSecondary)
        Text(
            title,
            modifier = Modifier.padding(top = 14.dp),
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text,
            modifier = Modifier.padding(top = 6.dp),
            color = Theme.textSecondary,
            fontSize = 15.sp,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center,
        )
        action?.let {
            Button(onClick = onAction, modifier = Modifier.padding(top = 20.dp)) { Text(it) }
        }
        second?.let {
            TextButton(onClick = onSecond, modifier = Modifier.padding(top = 4.dp)) { Text(it) }
        }
        hint?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 14.dp),
                color = Theme.textSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
