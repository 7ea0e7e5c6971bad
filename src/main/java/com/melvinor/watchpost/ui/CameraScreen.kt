/*
 * Shows one live camera channel, either as a full-screen landscape view with overlaid controls or
 * as a portrait page with a toolbar, a status line and button rows. CameraScreen keeps the
 * selected channel, stream quality, forced-landscape flag and snapshot toast in remembered state.
 * It reads device, channel, heard-camera and volume data from LocalStore, and asks LocalHost for
 * orientation, full-screen mode, snapshots and picture viewing. A single LivePlayer and a single
 * movable video area are placed into whichever layout the window's shape selects. Pager slides its
 * content horizontally between neighbouring channels using an Animatable offset and a page width
 * that its pointer handler fills in, and PageCard draws the neighbours.
 */
package com.melvinor.watchpost.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.StreamQuality
import com.melvinor.watchpost.core.Vendor
import kotlin.collections.getOrNull
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry point for watching [start]; [cameras] is the ordered list used for the position label and
 * for stepping to the next camera. Rotating between portrait and landscape only changes the layout
 * around the shared video area, so playback and the selected channel survive the switch.
 */
@Composable
fun CameraScreen(
    start: ChannelRef,
    cameras: List<ChannelRef>,
    onBack: () -> Unit,
    hooks: DevHooks? = null,
) {
    // Store and host come from composition locals, so this screen needs both provided higher up.
    val store = LocalStore.current
    val host = LocalHost.current
    // Remembered without a key, so a later change to the start parameter does not reset the
    // selection; only onSelect and the focus-next hook change it.
    var selected by remember { mutableStateOf(start) }
    // Computed once. A CCTV_QUALITY hook of exactly "main" forces the main stream; any other
    // value, or no hooks, uses the store's grid quality for the starting channel. Selecting
    // another channel later keeps the current quality.
    var quality by remember {
        mutableStateOf(
            (hooks?.value("CCTV_QUALITY") == "main").let {
                if (it) StreamQuality.Main else store.gridQuality(start)
            },
        )
    }
    val player = remember { LivePlayer() } // single player, reused as the channel changes
    // The layout is chosen from the window's container size, not from the requested orientation; a
    // square window (width equal to height) counts as portrait.
    val windowSize = LocalWindowInfo.current.containerSize
    val landscape = windowSize.width > windowSize.height
    // True while this screen has asked the host for landscape. toggle keeps this flag and the host
    // request in step, so both must always change together.
    var forced by remember { mutableStateOf(false) }
    val toggle: () -> Unit = {
        forced = !forced
        host.requestLandscape(forced)
    }

    // Back leaves forced full-screen first, otherwise goes back.
    BackHandler(true) { if (landscape && forced) toggle() else onBack() }
    // Runs on entry and again whenever the window's shape flips, so full-screen mode always
    // follows the current layout.
    LaunchedEffect(landscape) { host.setFullScreen(landscape) }
    // Undo the host's screen changes when this screen leaves composition.
    DisposableEffect(Unit) { onDispose { host.exitRequestedOrientation() } }
    // Developer hooks: force landscape and optionally step to the next camera after a delay.
    LaunchedEffect(Unit) {
        if (hooks?.value("CCTV_ORIENTATION") == "landscape") {
            forced = true
            host.requestLandscape(true)
        }
        // advance to the next camera in the list after the given number of seconds
        hooks?.value("CCTV_FOCUS_NEXT")?.toDoubleOrNull()?.let { delaySeconds ->
            delay(delaySeconds.seconds)
            // If the selected camera is not in the list, indexOf gives -1 and the first camera is
            // chosen. On the last camera getOrNull returns null and nothing changes. With an empty
            // list nothing happens.
            cameras.getOrNull(cameras.indexOf(selected) + 1)?.let { selected = it }
        }
    }
    // Device and channel lookups may return null; title and deviceLine fall back or disappear in
    // that case.
    val device = store.device(selected.deviceID)
    val channelInfo = store.channel(selected)
    val title = channelInfo?.name ?: S.channelNumber(selected.channel)
    val deviceLine = device?.let { S.deviceChannel(it.name, selected.channel) }
    // Null unless the channel is in the list and the list has more than one entry. For example,
    // the second of three cameras gives 1, which is shown as "2 / 3".
    val position = cameras.indexOf(selected).takeIf { it >= 0 && cameras.size > 1 }

    // The store holds one heard channel, so turning sound on here turns it off for any other
    // camera.
    val heard = store.heard == selected
    val playing = player.state == LivePlayer.State.Playing

    // Snapshot with a toast as feedback; the toast clears after four seconds.
    val scope = rememberCoroutineScope()
    var toast by remember { mutableStateOf<SnapshotToast?>(null) }
    // Keyed on the toast value, so a new snapshot result cancels the running delay and restarts
    // the four-second timer. Setting the toast to null ends the effect without a delay.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(4.seconds)
            toast = null
        }
    }
    // Launched in this screen's scope, so leaving the screen cancels a pending save. Whatever the
    // host returns replaces the current toast, including null.
    val runSnapshot: () -> Unit = { scope.launch { toast = host.saveSnapshot(player, title) } }

    // One movable instance shared by both layouts, so the video content is kept when the layout switches.
    val currentCameras by rememberUpdatedState(cameras)
    // Selection and quality are passed as lambdas, so the content reads the current values even
    // though the movable content itself is created once.
    val videoArea = remember {
        movableContentOf<Modifier> { modifier ->
            cameraContent(
                cameras = currentCameras,
                selected = { selected },
                onSelect = { selected = it },
                player = player,
                quality = { quality },
                modifier = modifier,
            )
        }
    }

    // Each branch places videoArea exactly once. Calling it in both branches at the same time
    // would break the single shared instance.
    if (landscape) {
        // Landscape: the stream fills the screen and the chrome overlays it, hiding after five
        // seconds unless a camera control is held. A tap toggles it.
        var chromeVisible by remember { mutableStateOf(true) }
        var ptzHeld by remember { mutableStateOf(false) }
        // Restarts whenever the chrome reappears or a hold ends. Hiding happens only after five
        // uninterrupted seconds of visible chrome with no control held.
        LaunchedEffect(chromeVisible, ptzHeld) {
            if (chromeVisible && !ptzHeld) {
                delay(5.seconds)
                chromeVisible = false
            }
        }
        // The tap handler has no indication, so toggling the chrome shows no ripple over the
        // video.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { chromeVisible = !chromeVisible },
            contentAlignment = Alignment.TopStart,
        ) {
            // Drawn first so that the toast, controls and bottom bar stack on top of it.
            videoArea(Modifier.fillMaxSize())

            // Snapshot feedback at the top.
            toast?.let { ToastPill(it, host, Modifier.align(Alignment.TopCenter).windowInsetsPadding(WindowInsets.displayCutout).padding(top = 16.dp)) }

            // Camera controls at the trailing edge; a held press keeps the chrome visible.
            if (chromeVisible && store.offersCameraControl(selected.deviceID)) {
                // This call passes onHeld so a held press can stop the chrome from
                // hiding.
                CameraControlPanel(
                    ref = selected,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .windowInsetsPadding(WindowInsets.displayCutout)
                        .padding(end = 20.dp),
                    onHeld = { ptzHeld = it },
                )
            }

            // The bottom bar is hidden together with the camera controls, so a tap is needed to
            // reach any button once the chrome times out.
            if (chromeVisible) {
                Row(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.displayCutout)
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Mirrors the back handler: in forced full-screen it exits to portrait,
                    // otherwise it leaves the screen.
                    GlassButton(onClick = { if (forced) toggle() else onBack() }, size = 44) {
                        Icon(
                            if (forced) Icons.Filled.FullscreenExit else Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = if (forced) S.exitFullScreen else S.back,
                            tint = Color.White,
                        )
                    }
                    Column(Modifier.weight(1f).padding(bottom = 4.dp), horizontalAlignment = Alignment.Start) {
                        // A dark blurred shadow keeps the white text readable over bright video.
                        val subStyle = TextStyle(
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.8f),
                                blurRadius = 6f,
                            ),
                        )
                        Text(
                            title,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = subStyle,
                        )
                        // device line, followed by the channel position when there is one
                        deviceLine?.let {
                            // The three-space prefix separates the position from the device line,
                            // as in "Device · 2   3 / 5" for the third of five cameras.
                            val shortPosition = position?.let { i -> "   ${i + 1} / ${cameras.size}" } ?: ""
                            Text(it + shortPosition, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, style = subStyle)
                        }
                    }
                    // Controls grouped in one pill; only the on-state fills (accent).
                    Row(
                        Modifier
                            .background(Color(0xCC26262A), CircleShape)
                            .padding(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The sound toggle is usable only while the stream plays. Its accent fill
                        // marks this camera as the heard one.
                        Box(
                            Modifier
                                .size(42.dp)
                                .background(if (heard) Theme.accent else Color.Transparent, CircleShape)
                                .clickable(enabled = playing) {
                                    // Tapping the heard camera clears the store's heard channel;
                                    // tapping any other camera makes this one heard, replacing the
                                    // previous choice.
                                    store.heard = if (store.heard == selected) null else selected
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            SoundIcon(
                                on = heard,
                                available = player.soundAvailable,
                                modifier = Modifier.size(20.dp),
                                tint = Color.White,
                            )
                        }
                        // volume slider for the heard camera
                        if (heard) {
                            // Dragging updates the volume without saving it. The final value is
                            // saved once when the drag ends.
                            Slider(
                                value = store.volume,
                                onValueChange = { store.setVolume(it, persist = false) },
                                onValueChangeFinished = { store.setVolume(store.volume, persist = true) },
                                modifier = Modifier.width(110.dp).height(42.dp),
                            )
                        }
                        // Snapshots need a playing stream; while not playing, the icon is tinted
                        // with the tertiary colour and taps are ignored.
                        Box(
                            Modifier
                                .size(42.dp)
                                .clickable(enabled = playing, onClick = runSnapshot),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Filled.CameraAlt,
                                contentDescription = S.snapshot,
                                modifier = Modifier.size(20.dp),
                                tint = if (playing) Color.White else Theme.textTertiary,
                            )
                        }
                        // Always enabled, so quality can be switched while connecting. Only this
                        // screen's state changes; the video area picks up the change through its
                        // quality lambda.
                        Box(
                            Modifier
                                .size(42.dp)
                                .background(if (quality == StreamQuality.Main) Theme.accent else Color.Transparent, CircleShape)
                                .clickable { quality = quality.other },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(quality.label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    } else {
        // Portrait: a toolbar, then a scrollable column with the 16:9 video, status line, actions,
        // optional volume row and camera controls.
        Column(
            Modifier.fillMaxSize().background(Color.Black),
            horizontalAlignment = Alignment.Start,
        ) {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            title,
                            fontSize = 17.sp,
                            lineHeight = 21.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The subtitle row is omitted when the device is unknown.
                        deviceLine?.let {
                            Text(
                                it,
                                fontSize = 12.sp,
                                lineHeight = 15.sp,
                                color = Theme.textSecondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = S.back)
                    }
                },
                colors = barColors(),
            )
            Column(
                Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The video keeps a 16:9 box at full width, whatever the stream's real picture
                // size.
                Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentAlignment = Alignment.TopStart) {
                    videoArea(Modifier.fillMaxSize())
                    // button to enter full-screen
                    GlassButton(
                        onClick = {
                            forced = true
                            host.requestLandscape(true)
                        },
                        size = 36,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                    ) {
                        Icon(Icons.Filled.Fullscreen, contentDescription = null, tint = Color.White)
                    }
                    // In portrait the toast sits inside the video box, so no cutout padding is
                    // applied.
                    toast?.let { ToastPill(it, host, Modifier.align(Alignment.TopCenter).padding(8.dp)) }
                }
                // Status line: size · codec · protocol | channel position | bitrate
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    val pictureSize = player.pictureSize
                    // While playing with a known size, the parts are joined with " · " and nulls
                    // are dropped. For example, 1280×720 with no codec over DVRIP gives "1280×720
                    // · " followed by the vendor's protocol name. Otherwise Offline shows no
                    // signal, and any other case, including unknown channel info, shows
                    // connecting.
                    val status = if (playing && pictureSize != null) {
                        listOfNotNull(
                            "${pictureSize.width}×${pictureSize.height}",
                            player.codec,
                            if (player.transport == LiveTransport.Dvrip) Vendor.Xiongmai.protocolName else null,
                        ).joinToString(" · ")
                    } else if (channelInfo?.status == ChannelInfo.Status.Offline) {
                        S.noSignal
                    } else {
                        S.connecting
                    }
                    Text(status, Modifier.align(Alignment.CenterStart), color = Theme.textSecondary, fontSize = 13.sp)
                    // The position label is centred between the left-aligned status and the
                    // right-aligned bitrate. All three share one Box, so long texts can overlap.
                    position?.let {
                        Text(
                            "${it + 1} / ${cameras.size}",
                            Modifier.align(Alignment.Center),
                            color = Theme.textTertiary,
                            fontSize = 13.sp,
                        )
                    }
                    // Shown only once the player reports a bitrate.
                    player.bitrate?.let {
                        Text(
                            "↓ ${bitrateText(it)}",
                            Modifier.align(Alignment.CenterEnd),
                            color = Theme.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }

                // Controls: sound, snapshot and stream quality.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The sound and snapshot buttons split the remaining width equally; the
                    // quality button keeps a fixed width of 64dp.
                    ActionButton(
                        modifier = Modifier.weight(1f),
                        on = heard,
                        enabled = playing,
                        onClick = { store.heard = if (store.heard == selected) null else selected },
                        content = { tint -> SoundIcon(heard, player.soundAvailable, Modifier, tint) },
                    )
                    ActionButton(
                        modifier = Modifier.weight(1f),
                        on = false,
                        enabled = playing,
                        onClick = runSnapshot,
                        content = { tint -> Icon(Icons.Filled.CameraAlt, contentDescription = S.snapshot, tint = tint) },
                    )
                    ActionButton(
                        modifier = Modifier.width(64.dp),
                        on = quality == StreamQuality.Main,
                        enabled = true,
                        onClick = { quality = quality.other },
                        content = { tint ->
                            Text(quality.label, color = tint, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        },
                    )
                }
                // Volume row, shown only for the heard camera.
                if (heard) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .height(48.dp)
                            .background(Theme.row, RoundedCornerShape(14.dp))
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.VolumeDown, null, Modifier.size(20.dp), tint = Theme.textSecondary)
                        Slider(
                            value = store.volume,
                            onValueChange = { store.setVolume(it, persist = false) },
                            onValueChangeFinished = { store.setVolume(store.volume, persist = true) },
                            modifier = Modifier.weight(1f),
                        )
                        Icon(Icons.AutoMirrored.Filled.VolumeUp, null, Modifier.size(20.dp), tint = Theme.textSecondary)
                    }
                }
                // Camera controls, only where the device offers them; centred.
                if (store.offersCameraControl(selected.deviceID)) {
                    // Portrait passes no onHeld, since there is no chrome here to keep visible.
                    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp), contentAlignment = Alignment.Center) { CameraControlPanel(selected) }
                }
                // Bottom breathing room below the last item of the scroll.
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/**
 * Pill that shows a snapshot result. When the toast carries an address, tapping the pill asks the
 * host to open that picture.
 */
@Composable
fun ToastPill(
    toast: SnapshotToast,
    host: AppHost,
    modifier: Modifier = Modifier,
) {
    // Remembered per toast and host, so the click lambda is rebuilt only when either one changes.
    val openPicture = remember(toast, host) {
        {
            // Copied to a local so that the null check smart-casts the address for the host call.
            val address = toast.address
            if (address != null) {
                host.viewPicture(address)
            }
        }
    }
    // The pill is clickable for any non-null address, while the Open label below appears only for
    // content: addresses.
    Row(
        modifier = modifier
            .background(Color(0xE626262A), RoundedCornerShape(50))
            .clickable(enabled = toast.address != null, onClick = openPicture)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = toast.text,
            color = Color.White,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // Only pictures stored behind a content URI can be opened from the toast.
        if (toast.address?.startsWith("content:") == true) {
            Text(
                text = S.open,
                color = Theme.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Flips between the two qualities; any value other than Main maps to Main.
 */
internal val StreamQuality.other get() = if (this == StreamQuality.Main) StreamQuality.Sub else StreamQuality.Main
/**
 * HD marks the main stream, and SD marks every other quality.
 */
internal val StreamQuality.label get() = if (this == StreamQuality.Main) "HD" else "SD"

/**
 * Below 1000 kbps, the value passes rounded kilobits. Above that it passes the count in units of
 * 100 kbps. For example, 2,500,000 bps is 2500 kbps, which passes 25 to megabits, while 640,000
 * bps passes 640 to kilobits. Values from 999,500 bps up to 1,000,000 bps round to 1000 kilobits.
 */
fun bitrateText(bitsPerSecond: Double): String {
    val kbps = bitsPerSecond / 1000.0
    return if (kbps < 1000) S.kilobits(kbps.roundToInt()) else S.megabits((kbps / 100.0).roundToInt())
}

/**
 * A neighbouring page shown beside the current one while a swipe is in progress.
 */
@Composable
private fun PageCard(ref: ChannelRef, modifier: Modifier) {
    // The card has no size of its own, so the modifier passed in sets its bounds.
    Box(modifier) {
        // Keyed by channel, so a different neighbour gets a fresh VideoCam instead of reusing
        // another channel's state.
        key(ref) { VideoCam(ref, Modifier.fillMaxSize(), fit = false, outlineAlpha = 0f) }
    }
}

/**
 * Places the previous page one page width plus a 16dp gap to the left of the dragged content. For
 * example, with a width of 1080px, a drag of 200px and a 42px gap, x is 200 − 1080 − 42 = −922.
 * The card's right edge is then at 158, which leaves 42px before the content starts.
 */
private fun pagerOffsetBefore(offset: Int, density: Density, state: MutableState<Int>): IntOffset {
    with(density) {
        return IntOffset(offset - state.value - 16.dp.roundToPx(), 0)
    }
}

/**
 * Mirror of pagerOffsetBefore. A drag of −200px with the same width and gap gives x = −200 + 1080
 * + 42 = 922, so the next page starts 42px after the content's right edge at 880.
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
    // A channel list with duplicates resolves to the first match, so neighbours are taken around
    // that entry.
    val index = channels.indexOf(ref)
    if (channels.size < 2 || index < 0) {
        Box(modifier, contentAlignment = Alignment.TopStart) { content() }
        return
    }
    // Both neighbours are null at the ends of the list, so no page is drawn on that side.
    val before = channels.getOrNull(index - 1)
    val after = channels.getOrNull(index + 1)
    // Horizontal drag offset in pixels. A positive value moves the content right and reveals the
    // previous page; a negative value reveals the next page.
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // Starts at 1; the pointer handler writes the measured width into it, and both offset lambdas
    // read it.
    val pageWidth = remember { mutableStateOf(1) }

    // Clipping keeps the neighbour cards, which are placed partly outside, from drawing beyond the
    // pager's bounds.
    Box(
        modifier
            .clipToBounds()
            // Keyed on `ref` and `channels` so the handler is rebuilt for the current neighbours.
            .pointerInput(ref, channels, block = PagerDragHandler(pageWidth, offset, after, before, scope, onTurn)),
        contentAlignment = Alignment.TopStart
    ) {
        // Rounded once per recomposition, so the content and the neighbour cards use the same
        // pixel offset.
        val dx = offset.value.roundToInt()
        if (before != null && dx > 0) {
            // Remembered per dx. The lambda form applies the offset during placement and reads the
            // current page width there.
            val offsetBefore = remember<Density.() -> IntOffset>(dx) { { pagerOffsetBefore(dx, this, pageWidth) } }
            PageCard(before, Modifier.offset(offsetBefore))
        }
        // Only one neighbour is composed at a time, chosen by the sign of the drag; at rest (dx of
        // 0) neither is drawn.
        if (after != null && dx < 0) {
            val offsetAfter = remember<Density.() -> IntOffset>(dx) { { pagerOffsetAfter(dx, this, pageWidth) } }
            PageCard(after, Modifier.offset(offsetAfter))
        }
        // The current page moves by the same dx as the neighbours, so all of them slide together.
        val fullOffset = remember<Density.() -> IntOffset>(dx) { { IntOffset(dx, 0) } }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(fullOffset),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

// --- Bars --------------------------------------------------------------------

@Composable
internal fun ActionButton(
    modifier: Modifier,
    on: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable (Color) -> Unit,
) {
    // The foreground colour is handed to the content, so icons and labels dim together when the
    // button is disabled.
    val fg = if (enabled) Color.White else Theme.textTertiary
    // The accent fill marks the on-state; otherwise the row colour is used. Clicks are ignored
    // while the button is disabled, but the fill still follows on.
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
 * Writing null hides the pill, since the screen shows a toast only when one is set.
 */
private fun setSnapshotToast(state: MutableState<SnapshotToast?>, toast: SnapshotToast?) {
    state.value = toast
}
