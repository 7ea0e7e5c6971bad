package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun takeSnapshot(
    host: AppHost,
    name: String,
    player: LivePlayer,
    toast: MutableState<SnapshotToast?>,
) {
    val result = try {
        val bytes = player.snapshot()
        val saved = host.savePicture(name, bytes)
        // A null path from savePicture means nothing was stored, so the toast has no picture to
        // open.
        if (saved != null) SnapshotToast(S.snapshotSaved, saved)
        else SnapshotToast(S.pictureNotSaved, null)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SnapshotToast(S.failure(e), null)
    }
    toast.value = result
}
