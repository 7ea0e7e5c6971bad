package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend fun takeSnapshot(
    host: AppHost,
    channelName: String,
    player: ArchivePlayer,
    toast: MutableState<SnapshotToast?>,
) {
    val result = try {
        val jpeg = player.snapshot()
        val location = host.savePicture(channelName, jpeg)
        // A null location means the picture was not saved.
        if (location != null) SnapshotToast(S.snapshotSaved, location)
        else SnapshotToast(S.pictureNotSaved, null)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        SnapshotToast(S.failure(error), null)
    }
    toast.value = result
    // Clears whatever toast is showing four seconds later.
    delay(4.seconds)
    toast.value = null
}
