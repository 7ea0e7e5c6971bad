/*
 * Disconnects the given Xiongmai device by suspending on its own disconnect call.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.XiongmaiDevice

suspend fun disconnectXiongmaiForPassword(device: XiongmaiDevice) {
    device.disconnect()
}
