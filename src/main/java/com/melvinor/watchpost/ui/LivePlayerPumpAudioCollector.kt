/*
 * Collects a media flow and sends audio packets to the player's audio output while counting every
 * non-audio unit. The two counters sit in Ref holders shared between the extension function and
 * the collector, so their state persists across emit calls. If videoLimit non-audio units arrive
 * before any audio, NoSound is thrown and collection ends.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.RTSPMedia

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Plays the audio units; throws [LivePlayer.NoSound] when [videoLimit] pictures arrive before any audio. */
internal suspend fun LivePlayer.pumpAudio(units: Flow<RTSPMedia>, videoLimit: Int?) {
    val pictures = Ref.IntRef()
    val first = Ref.BooleanRef().apply { element = true }

    units.collect(LivePlayerPumpAudioCollector(
        pictures = pictures,
        first = first,
        videoLimit = videoLimit,
        player = this@pumpAudio
    ))
}

private class LivePlayerPumpAudioCollector(
    private val pictures: Ref.IntRef,
    private val first: Ref.BooleanRef,
    private val videoLimit: Int?,
    private val player: LivePlayer,
) : FlowCollector<RTSPMedia> {
    override suspend fun emit(value: RTSPMedia) {
        with(player) {
            if (value !is RTSPMedia.Audio) {
                // For example, with videoLimit 3 and no audio yet, the third non-audio unit
                // throws. After the first audio, counting goes on but never throws, and a null
                // limit never throws.
                pictures.element += 1; if (first.element && videoLimit != null && pictures.element >= videoLimit) throw LivePlayer.NoSound()
                return
            }
            audio?.push(value.packet)
            // The first flag is cleared even when audio is null, so the limit check stops after
            // the first audio unit either way.
            if (first.element) {
                first.element = false; if (audioEnabled) soundAvailable = true // reported only while audio is enabled
            }
        }
    }

}
