package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import com.melvinor.watchpost.core.DeviceTimeZone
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
