/*
 * Shows a live camera view for one channel at a time and lets the user swipe between channels,
 * switch stream quality, save snapshots and toggle sound. CameraScreen keeps the selected channel,
 * quality, landscape flag and latest snapshot toast in remembered Compose state. It also keeps a
 * single LivePlayer that every tile and snapshot call share. The pager reports page changes
 * through a callback that rewrites the selected channel, which re-keys the tile. Landscape is both
 * recorded locally and requested from AppHost, while DeviceStore supplies the starting quality and
 * receives sound toggles.
 */
package com.melvinor.watchpost.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.StreamQuality
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun CameraScreen(
    channels: List<ChannelRef>,
    start: ChannelRef,
    modifier: Modifier = Modifier,
    host: AppHost,
    store: DeviceStore,
    onClose: () -> Unit,
) {
    // This is read on every recomposition, but only the first read seeds selectedQuality, so later
    // store changes do not reset the quality chosen on screen.
    val storedQuality = store.savedStreamQuality()
    var selectedChannel by remember { mutableStateOf(start) }
    var selectedQuality by remember { mutableStateOf(storedQuality) }
    var isLandscape by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<SnapshotToast?>(null) }
    val scope = rememberCoroutineScope()
    // Remembered so the same player instance survives recompositions and is passed both to
    // CameraTile and to saveSnapshot.
    val player = remember { LivePlayer() }
    val supportsLandscape = host.supportsLandscape

    // Both steps are needed because the layout below switches only on isLandscape, while the host
    // is told separately through requestLandscape.
    val exitLandscape: () -> Unit = {
        isLandscape = false
        host.requestLandscape(false)
    }

    // Back leaves landscape first and closes the screen otherwise.
    BackHandler {
        // When the host reports no landscape support, back always closes the screen, even if
        // isLandscape happens to be set.
        if (supportsLandscape && isLandscape) {
            exitLandscape()
        } else {
            onClose()
        }
    }

    // Read during composition, so a snapshot launched from this composition uses the channel
    // selected at that moment.
    val channelName = selectedChannel.name
    val takeSnapshot: () -> Unit = {
        scope.launch {
            // Each result replaces the previous toast, and a null result clears it.
            toast = host.saveSnapshot(channelName, player)
        }
    }

    // Both layouts use this, so the pager and tile are built the same way and only the modifier
    // differs: full size in landscape, weighted share of the column in portrait. The page-change
    // lambda is remembered so the pager receives the same instance across recompositions.
    val pagerContent: @Composable (Modifier) -> Unit = { pagerModifier ->
        Pager(selectedChannel, channels, pagerModifier, remember { { ref: ChannelRef -> selectedChannel = ref } }) {
            // The tile is keyed by channel so switching pages gives it a fresh state.
            key(selectedChannel) {
                CameraTile(selectedChannel, selectedQuality, Modifier.fillMaxSize(), player, false)
            }
        }
    }

    Box(modifier.fillMaxSize().background(Color.Black)) {
        if (isLandscape) {
            pagerContent(Modifier.fillMaxSize())
            Row(
                Modifier.align(Alignment.TopStart).fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = {
                    if (isLandscape) exitLandscape() else onClose()
                }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                }
                // Each tap flips between the current quality and its other value, and the change
                // only affects this screen's state, not the stored quality.
                TextButton(onClick = { selectedQuality = selectedQuality.other }) {
                    Text(selectedQuality.label, color = Color.White)
                }
                IconButton(onClick = takeSnapshot) {
                    Icon(Icons.Filled.PhotoCamera, contentDescription = null, tint = Color.White)
                }
                IconButton(onClick = { store.toggleSound(selectedChannel) }) {
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, tint = Color.White)
                }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                pagerContent(Modifier.weight(1f))
                Row(
                    Modifier.fillMaxWidth().padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    // The local flag is set first so the landscape layout is chosen on the next
                    // recomposition, then the host is asked to rotate.
                    IconButton(onClick = {
                        isLandscape = true
                        host.requestLandscape(true)
                    }) {
                        Icon(Icons.Filled.Fullscreen, contentDescription = null, tint = Color.White)
                    }
                    IconButton(onClick = takeSnapshot) {
                        Icon(Icons.Filled.PhotoCamera, contentDescription = null, tint = Color.White)
                    }
                    IconButton(onClick = { store.toggleSound(selectedChannel) }) {
                        Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, tint = Color.White)
                    }
                }
            }
        }
        // The toast is drawn last in the Box so it sits above both the video and the controls,
        // pinned to the bottom centre.
        toast?.let { ToastPill(it, host, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) }
    }
}
