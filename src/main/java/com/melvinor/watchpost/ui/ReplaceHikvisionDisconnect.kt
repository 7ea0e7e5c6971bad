/*
 * Holds the Hikvision device passed as old; run suspends until its disconnect returns.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.HikvisionDevice

class ReplaceHikvisionDisconnect(private val old: HikvisionDevice) {
    suspend fun run() { old.disconnect() }
}
