package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** The device families that physically move the camera. */
fun CameraDeviceFactory.movesCamera(vendor: Vendor): Boolean =
    when (vendor) {
        Vendor.Onvif, Vendor.Xiongmai -> true
        Vendor.Hikvision, Vendor.Dahua, Vendor.HttpCamera, Vendor.HikConnect, Vendor.Generic -> false
    }

/** Map a 0...1 magnitude to the 1-8 gear sent on the wire. A dead zone (<5%) is filtered out by
 * the caller. */
private fun ptzCommandsStep(magnitude: Double): Int {
    val m = abs(magnitude)
    // Rounds to the nearest of 8 gears and clamps. For example 0.05 gives gear 1, 0.5 gives 5 and
    // 1.0 gives 8. A magnitude above 1 still gives 8.
    return min(8, max(1, (m * 7 + 0.5).toInt() + 1))
}

/** Build the OPPTZControl command[s] a `PTZMotion` maps to. One continuous `Direction` spoke
 * (combining pan+tilt), plus a `ZoomTile`/`ZoomWide` and `FocusFar`/`FocusNear` spoke for each
 * axis past the dead zone. */
fun XiongmaiDevice.Companion.ptzCommands(m: PTZMotion): List<XiongmaiPTZCommand> {
    val out = mutableListOf<XiongmaiPTZCommand>()
    val hx = when { m.pan > 0.05 -> "Right"; m.pan < -0.05 -> "Left"; else -> "" }
    val hy = when { m.tilt > 0.05 -> "Up"; m.tilt < -0.05 -> "Down"; else -> "" }
    if (hx.isNotEmpty() || hy.isNotEmpty()) {
        // A diagonal sends one spoke, geared by the larger of the active axes. An axis inside the
        // dead zone adds nothing.
        val mag = max(if (hx.isEmpty()) 0.0 else abs(m.pan), if (hy.isEmpty()) 0.0 else abs(m.tilt))
        // For example pan 0.6 and tilt -0.2 give "DirectionRightDown" at gear 5.
        out += XiongmaiPTZCommand("Direction$hx$hy", ptzCommandsStep(mag))
    }
    if (abs(m.zoom) > 0.05) out += XiongmaiPTZCommand(if (m.zoom > 0) "ZoomTile" else "ZoomWide", ptzCommandsStep(m.zoom))
    if (abs(m.focus) > 0.05) out += XiongmaiPTZCommand(if (m.focus > 0) "FocusFar" else "FocusNear", ptzCommandsStep(m.focus))
    return out
}

/** The `{Name, OPPTZControl}` body for one OPPTZControl command. Every field besides Channel,
 * Preset and Step is a constant. */
fun XiongmaiDevice.Companion.ptzRequest(command: XiongmaiPTZCommand, channel: Int, stop: Boolean): JSONValue {
    val parameter = mapOf(
        "AUX"       to mapOf("Number" to 0, "Status" to "On"),
        "Channel"   to channel - 1,
        "MenuOpts"  to "Enter",
        "POINT"     to mapOf("bottom" to 0, "left" to 0, "right" to 0, "top" to 0),
        "Pattern"   to "SetBegin",
        "Preset"    to (if (stop) -1 else 65535),
        "Step"      to command.step,
        "Tour"      to 0,
    )
    return JSONValue.obj(
        "Name" to "OPPTZControl",
        "OPPTZControl" to mapOf("Command" to command.name, "Parameter" to parameter),
    )
}

private suspend fun ptzSend(client: DVRIPClient, command: XiongmaiPTZCommand, channel: Int, stop: Boolean) {
    client.post(DVRIPClient.MessageID.Ptz.rawValue, XiongmaiDevice.ptzRequest(command, channel, stop))
}

/** Start (or refresh) continuous motion for the given motion vector. A zero vector on every axis
 * stops everything running on the channel. Commands that stopped being requested are stopped and
 * removed; a command that is already running is not re-sent. */
suspend fun XiongmaiDevice.movePTZ(channel: Int, motion: PTZMotion) {
    isolated {
        val target = XiongmaiDevice.ptzCommands(motion)
        val targetNames = target.map { it.name }.toSet()
        val client = session()
        // Stop operations no longer wanted.
        val running = ptzRunning[channel]?.toSet() ?: emptySet()
        for (name in (running - targetNames)) {
            ptzSend(client, XiongmaiPTZCommand(name, 1), channel, true)
            // The name is removed only after its stop is sent. If the send throws, the name stays
            // recorded and the pass ends there.
            ptzRunning[channel]?.remove(name)
        }
        // Send only new commands, keeping the notebook current.
        for (cmd in target) {
            if (cmd.name !in running) {
                // The name is recorded before sending, so a failed send still leaves it tracked
                // for stopPTZ.
                ptzRunning.getOrPut(channel) { mutableSetOf() }.add(cmd.name)
                ptzSend(client, cmd, channel, false)
            }
        }
    }
}

/** Stop every running operation on the channel. Each name is stopped and removed from the
 * notebook as it's handled - a failure stops retrying THAT command, not the rest. Rethrows the
 * last error once the pass is done. */
suspend fun XiongmaiDevice.stopPTZ(channel: Int) {
    isolated {
        val names = ptzRunning[channel]?.toList() ?: emptyList()
        // With nothing tracked, no session is opened.
        if (names.isEmpty()) return@isolated
        val client = session()
        var lastErr: Exception? = null
        for (name in names) {
            try {
                ptzSend(client, XiongmaiPTZCommand(name, 1), channel, true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastErr = e
            }
            // The name is removed even when its stop failed.
            ptzRunning[channel]?.remove(name)
        }
        lastErr?.let { throw it }
    }
}

// MARK: - ONVIF

/** Start (or refresh) continuous motion from a motion vector. A zero pan/tilt/zoom vector stops
 * the motion. Focus goes out over the Imaging service instead. Tracks what we started in
 * `ptzMoving`/`focusMoving`, so stops are sent only for motion that exists. */
suspend fun ONVIFDevice.movePTZ(channel: Int, motion: PTZMotion) {
    isolated {
        // These are exact zero checks with no dead zone, so 0.01 still moves.
        if (motion.pan == 0.0 && motion.tilt == 0.0 && motion.zoom == 0.0) {
            if (ptzMoving.remove(channel)) stop(channel)
        } else {
            move(channel, motion.pan, motion.tilt, motion.zoom)
            // Tracked only after move succeeds.
            ptzMoving.add(channel)
        }
        if (motion.focus == 0.0) {
            if (channel in focusMoving) { focusMoving.remove(channel); stopFocus(channel) }
        } else {
            // Tracked before moveFocus, so a failed focus move is still stopped later.
            focusMoving.add(channel)
            moveFocus(motion.focus, channel)
        }
    }
}

/** Stop the channel's pan/tilt/zoom motion (if any) and its manual-focus motion (if any): a
 * Stop for each started track, removed from the notebook as handled - a failure stops retrying
 * THAT track. Rethrows the first error once the pass is done. */
suspend fun ONVIFDevice.stopPTZ(channel: Int) {
    isolated {
        var firstErr: Exception? = null
        if (channel in ptzMoving) {
            // Removed before stopping, so a failed stop is not retried.
            ptzMoving.remove(channel)
            try { stop(channel) } catch (e: CancellationException) { throw e } catch (e: Exception) { firstErr = e }
        }
        if (channel in focusMoving) {
            focusMoving.remove(channel)
            try { stopFocus(channel) } catch (e: CancellationException) { throw e } catch (e: Exception) { if (firstErr == null) firstErr = e }
        }
        firstErr?.let { throw it }
    }
}
