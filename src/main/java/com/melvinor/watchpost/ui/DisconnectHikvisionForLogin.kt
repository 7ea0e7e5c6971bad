/*
 * Disconnects the given Hikvision device by suspending on its own disconnect call.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.HikvisionDevice

suspend fun disconnectHikvisionForLogin(device: HikvisionDevice) {
    device.disconnect()
}
