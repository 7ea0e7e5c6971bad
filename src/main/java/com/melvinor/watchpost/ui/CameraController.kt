package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.PTZMotion
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * The camera-control panel's link to one camera channel. Holding a button moves the camera,
 * letting go stops it. The device calls run one at a time in the order they were asked for, so a
 * stop never overtakes the move it ends.
 */
class CameraController {
    /** The move being held; null while the camera is still. */
    var motion: PTZMotion? by mutableStateOf(null); private set
    /** Why the last device call failed; cleared by the next hold. */
    var failure: String? by mutableStateOf(null); private set

    private var camera: DeviceStore.ControlledCamera? = null
    private var channel = 1
    private val calls = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            for (call in calls) {
                try { call() }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { failure = S.failure(e) }
            }
        }
    }

    /** Points the controller at [camera]'s [channel]; null leaves nothing to move. */
    fun attach(camera: DeviceStore.ControlledCamera?, channel: Int) {
        this.camera = camera
        this.channel = channel
        failure = null
    }

    /** Starts [move] on the attached camera. */
    fun hold(move: PTZMotion) {
        val target = camera ?: return
        val ch = channel
        motion = move
        failure = null
        calls.trySend { target.device.ptzMove(ch, move) }
    }

    /** Stops the held move, if any. */
    fun letGo() {
        if (motion == null) return
        motion = null
        val target = camera ?: return
        val ch = channel
        calls.trySend { target.device.ptzStop(ch) }
    }

    /** Stops any move and lets the camera go; a camera opened only for control is disconnected. */
    fun release() {
        letGo()
        val old = camera ?: return
        camera = null
        if (old.owned) calls.trySend { old.device.disconnect() }
    }
}
