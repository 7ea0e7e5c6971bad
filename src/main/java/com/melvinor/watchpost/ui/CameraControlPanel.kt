/*
 * Compose controls that turn press-and-hold gestures into camera moves for one device channel.
 * CameraControlPanel reads the supported axes from the store, keeps one remembered
 * CameraController attached to the channel, and shows a pan/tilt cross and zoom and focus button
 * pairs only for axes in that set. Each HoldButton calls hold with its PTZMotion on press and
 * letGo on release or cancellation, and lights up while the controller's motion equals its move.
 * The panel reports through onHeld whether any move is running, and it stops moves when the
 * foreground flow emits false.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.LocalFlorist
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.PTZAxes
import com.melvinor.watchpost.core.PTZMotion

/**
 * Hold-to-move pan/tilt, zoom and focus controls for one camera channel.
 * Only the axes reported by the device's camera control on the
 * [DeviceStore] are shown.
 *
 * Each button is a press surface: pressing it sends its move and
 * releasing it stops the camera.
 */
@Composable
fun CameraControlPanel(
    ref: ChannelRef,
    modifier: Modifier = Modifier,
    onHeld: (Boolean) -> Unit = {},
) {
    val store = LocalStore.current
    val foreground = LocalForeground.current
    // Remembered without keys, so the same controller outlives channel switches and is re-attached
    // by the effect below instead of being replaced.
    val controller = remember { CameraController() }
    val axes = store.cameraControl(ref.deviceID)

    // Keyed on ref: when the channel changes, onDispose releases the old attachment before attach
    // runs for the new device and channel, and leaving composition releases it too.
    DisposableEffect(ref) {
        controller.attach(store.cameraControlDevice(ref.deviceID), ref.channel)
        onDispose { controller.release() }
    }
    // Stop any running move when the app leaves the foreground.
    LaunchedEffect(controller) {
        // Keyed on the controller, which never changes, so collection lasts as long as the panel;
        // every false emission calls letGo, and true emissions do nothing.
        foreground.collect { if (!it) controller.letGo() }
    }

    val motion = controller.motion
    // Keying on the read motion restarts the effect on each change, so onHeld gets true when a
    // hold starts and false after letGo clears it.
    LaunchedEffect(motion) { onHeld(controller.motion != null) }

    Column(
        modifier
            .background(Color(0xCC26262A), RoundedCornerShape(18.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            if (PTZAxes.PanTilt in axes) Cross(controller)
            if (PTZAxes.Zoom in axes) {
                // Zoom buttons send half magnitude in each direction; focus below uses 0.3.
                TwoButtons(
                    controller,
                    up = Icons.Filled.ZoomIn, upLabel = S.zoomIn,
                    upMove = PTZMotion(zoom = 0.5),
                    down = Icons.Filled.ZoomOut, downLabel = S.zoomOut,
                    downMove = PTZMotion(zoom = -0.5),
                )
            }
            if (PTZAxes.Focus in axes) {
                TwoButtons(
                    controller,
                    up = Icons.Filled.Landscape, upLabel = S.focusFar,
                    upMove = PTZMotion(focus = 0.3),
                    down = Icons.Filled.LocalFlorist, downLabel = S.focusNear,
                    downMove = PTZMotion(focus = -0.3),
                )
            }
        }
        // Shown only while the controller reports a failure, clipped to two lines under the
        // buttons.
        controller.failure?.let {
            Text(it, color = Theme.offline, fontSize = 12.sp, maxLines = 2)
        }
    }
}

/**
 * Lays out the four pan/tilt buttons as a plus shape around an empty centre.
 */
@Composable
private fun Cross(controller: CameraController) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HoldButton(controller, Icons.Filled.KeyboardArrowUp, S.tiltUp, PTZMotion(tilt = 0.5))
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HoldButton(controller, Icons.Filled.KeyboardArrowLeft, S.panLeft, PTZMotion(pan = -0.5))
            // Blank square the size of a button, so left and right sit under the up and down
            // buttons.
            Box(Modifier.size(ButtonSize))
            HoldButton(controller, Icons.Filled.KeyboardArrowRight, S.panRight, PTZMotion(pan = 0.5))
        }
        HoldButton(controller, Icons.Filled.KeyboardArrowDown, S.tiltDown, PTZMotion(tilt = -0.5))
    }
}

/**
 * Stacks two opposite moves for one axis, the positive move on top.
 */
@Composable
private fun TwoButtons(
    controller: CameraController,
    up: ImageVector, upLabel: String, upMove: PTZMotion,
    down: ImageVector, downLabel: String, downMove: PTZMotion,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        HoldButton(controller, up, upLabel, upMove)
        HoldButton(controller, down, downLabel, downMove)
    }
}

@Composable
private fun HoldButton(controller: CameraController, icon: ImageVector, label: String, move: PTZMotion) {
    // Equality against the controller's motion, so any button whose move equals the running one is
    // highlighted, whichever button started it.
    val active = controller.motion == move
    // A press sends the move from the latest composition.
    val currentMove by rememberUpdatedState(move)
    Box(
        Modifier
            .size(ButtonSize)
            .background(if (active) Theme.accent else Color.White.copy(alpha = 0.16f), CircleShape)
            .semantics { contentDescription = label }
            .pointerInput(controller) {
                // The gesture coroutine is keyed only on the controller and is not restarted when
                // move changes, which is why the press reads currentMove.
                detectTapGestures(
                    onPress = {
                        controller.hold(currentMove)
                        try {
                            // Returns when the finger lifts or the gesture is cancelled.
                            tryAwaitRelease()
                        } finally {
                            // In finally so the camera also stops if the coroutine is cancelled,
                            // for example when the button leaves composition mid-press.
                            controller.letGo()
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // No description here because the Box semantics already carry the label.
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White)
    }
}

/**
 * Shared by the buttons and the cross's centre gap, keeping the cross grid even.
 */
private val ButtonSize = 48.dp
