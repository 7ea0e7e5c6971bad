package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import com.melvinor.watchpost.core.DeviceTimeZone
import com.melvinor.watchpost.core.deviceTime
import com.melvinor.watchpost.core.setDeviceTime
import java.util.concurrent.CancellationException

suspend fun loadSystemInfo(model: SettingsModel) {
    val block = model.block("SystemInfo") ?: return
    model.load(block, true)
}

/**
 * Shows Running before the device call. Any failure, including having no device, ends in Failed
 * rather than leaving it Running.
 */
suspend fun timeSync(model: SettingsModel, timeMin: Int, sync: MutableState<SyncState>, offset: MutableState<Long?>) {
    sync.value = SyncState.Running
    sync.value = try {
        val session = model.xiongmai?.session() ?: error("no device")
        // whole wall-clock seconds, rounded down
        val seconds = nowMillis().floorDiv(1000L)
        session.setDeviceTime(DeviceTimeZone.string(seconds, timeMin))
        measure(model, timeMin, offset)
        SyncState.Done
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        SyncState.Failed(S.failure(error))
    }
}

/** Where a clock sync from the Time section stands. */
sealed interface SyncState {
    data object Idle : SyncState
    data object Running : SyncState
    data object Done : SyncState
    data class Failed(val message: String) : SyncState
}

/** The phone's clock, in milliseconds since 1970. */
fun nowMillis(): Long = System.currentTimeMillis()

/**
 * Reads the device clock and stores in [offset] how many seconds it runs ahead of the phone
 * (negative when behind); null when the device's answer can't be read as a time.
 */
suspend fun measure(model: SettingsModel, timeMin: Int, offset: MutableState<Long?>) {
    val session = model.xiongmai?.session() ?: error("no device")
    val device = DeviceTimeZone.epochSeconds(session.deviceTime(), timeMin)
    offset.value = device?.let { it - nowMillis().floorDiv(1000L) }
}
