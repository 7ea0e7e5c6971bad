/*
 * Wraps one Hikvision device so that a suspending run call disconnects it.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.HikvisionDevice

class ApplyImportDisconnect(private val device: HikvisionDevice) {
    suspend fun run() { device.disconnect() }
}
