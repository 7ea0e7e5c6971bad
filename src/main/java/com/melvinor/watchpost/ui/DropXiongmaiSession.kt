/*
 * Holds one Xiongmai device; calling run suspends until its disconnect returns.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.XiongmaiDevice

class DropXiongmaiSession(private val device: XiongmaiDevice) {
    suspend fun run() { device.disconnect() }
}
