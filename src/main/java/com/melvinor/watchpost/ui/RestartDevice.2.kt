package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun restartDevice(
    store: DeviceStore,
    model: SettingsModel,
    restart: MutableState<RestartState>,
) {
    val result = try {
        store.restart(model.deviceID)
        RestartState.Sent
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        RestartState.Failed(S.failure(error))
    }
    restart.value = result
}
