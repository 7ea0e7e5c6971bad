package com.melvinor.watchpost.core

/** A share offer we would make: a device, the permission to grant and the
 *  channels it covers. */
data class HikConnectShareOffer(
    val serial: String,
    val permission: HikConnectSharePermission,
    /** Per-channel grants. `0` = explicitly withheld. */
    val cameras: List<HikConnectShare.Camera>,
) {
    companion object {
        /** A fresh offer granting every positive channel at `permission`. */
        operator fun invoke(serial: String, permission: HikConnectSharePermission, channels: List<Int>): HikConnectShareOffer =
            HikConnectShareOffer(serial, permission, channels.filter { it > 0 }.map { HikConnectShare.Camera(it, permission.rawValue) })

        /** Pre-fill from a share the device is already in. Granted cameras that
         *  hold only live/playback bits take the new permission; every other
         *  camera carries over as-is. */
        operator fun invoke(device: HikConnectShare.Device, permission: HikConnectSharePermission): HikConnectShareOffer =
            HikConnectShareOffer(
                device.serial,
                permission,
                cameras = device.cameras.map { camera ->
                    val known = camera.channel > 0 && camera.permission != 0 &&
                        (camera.permission and 3.inv()) == 0
                    // Example: a camera at 3 takes the new permission. One at 5 has a bit beyond
                    // live and playback and stays at 5, as does a withheld camera at 0.
                    if (known) camera.copy(permission = permission.rawValue) else camera
                },
            )
    }

    /** The camera list with one channel checked or unchecked; a channel not yet
     *  listed is appended when checked. */
    fun setting(channel: Int, allowed: Boolean): HikConnectShareOffer {
        // Channels of 0 or below are never added or changed.
        if (channel <= 0) return this
        val updated = cameras.toMutableList()
        val index = updated.indexOfFirst { it.channel == channel }
        if (index >= 0) {
            // An already granted camera is left alone, so it keeps its existing bits even when the
            // new permission lacks them.
            if (allowed != updated[index].allowed) {
                updated[index] = updated[index].copy(permission = if (allowed) permission.rawValue else 0)
            }
        } else if (allowed) {
            // Appended at the end, so the list is not kept in channel order.
            updated.add(HikConnectShare.Camera(channel, permission.rawValue))
        }
        return copy(cameras = updated)
    }
}
