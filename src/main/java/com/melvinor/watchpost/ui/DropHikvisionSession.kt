/*
 * Holds one Hikvision device; calling run suspends until its disconnect returns.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.HikvisionDevice

class DropHikvisionSession(private val device: HikvisionDevice) {
    suspend fun run() { device.disconnect() }
}
