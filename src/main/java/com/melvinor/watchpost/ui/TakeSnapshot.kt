/*
 * Two variants take a snapshot from an archive or a live player, save it through the host and show
 * a toast with the result; only the archive variant clears the toast after four seconds.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

internal suspend fun takeSnapshot(
    host: AppHost,
    channelName: String,
    player: ArchivePlayer,
    toast: MutableState<SnapshotToast?>,
) {
    val result = try {
        val jpeg = player.snapshot()
        val location = host.savePicture(channelName, jpeg)
        // A null location means the host did not save the picture.
        if (location != null) SnapshotToast(S.snapshotSaved, location)
        else SnapshotToast(S.pictureNotSaved, null)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        SnapshotToast(S.failure(error), null)
    }
    toast.value = result
    delay(4.seconds)
    toast.value = null
}

internal suspend fun takeSnapshot(
    host: AppHost,
    name: String,
    player: LivePlayer,
    toast: MutableState<SnapshotToast?>,
) {
    val result = try {
        val bytes = player.snapshot()
        val saved = host.savePicture(name, bytes)
        if (saved != null) SnapshotToast(S.snapshotSaved, saved)
        else SnapshotToast(S.pictureNotSaved, null)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SnapshotToast(S.failure(e), null)
    }
    toast.value = result
}
