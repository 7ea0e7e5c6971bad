/*
 * Runs a device restart through DeviceStore and writes the result into Compose state for the UI.
 * Both functions rethrow CancellationException so coroutine cancellation still propagates, and
 * turn any other Exception into a failed result carrying S.failure(error).
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import com.melvinor.watchpost.core.DeviceRecord
import java.util.concurrent.CancellationException

/** Restarts the device and records the outcome; cancellation is rethrown, other errors become a failed outcome. */
suspend fun restartDevice(device: DeviceRecord, store: DeviceStore, restartOutcome: MutableState<RestartOutcome?>) {
    val outcome = try {
        RestartOutcome(device.name, store.restart(device.id), false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        RestartOutcome(device.name, S.failure(e), true)
    }
    restartOutcome.value = outcome
}

/**
 * Unlike the variant above, this discards the value restart returns and records only Sent or
 * Failed.
 */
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
    // The state is set once, after the try, so observers never see an intermediate value.
    restart.value = result
}
