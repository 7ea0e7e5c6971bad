/*
 * Turns RTSP video and audio items from a recording into XiongmaiFrame values timed in seconds
 * from the window start `begin`, and stops once `until` is reached. Each item's time comes from
 * the anchor's wall-clock date plus the RTP distance from the anchor's timestamp. The clock copy
 * taken at construction keeps the last video time, a picture count and the audio end across calls,
 * so that repeats and overlaps are dropped. take returns false only when a video unit reaches the
 * window end, which tells the caller to stop.
 */
package com.melvinor.watchpost.core

class HikConnectRecordingSession(
    val begin: Double,
    val until: Double,
    val utcOffset: Int,
    clock: HikConnectRecordingClock,
) {
    val clock = clock.copy()

    companion object {
        // Seconds until a 32-bit RTP timestamp on a 90 kHz clock wraps around.
        const val wrap: Double = 4294967296.0 / 90_000.0
    }

    suspend fun take(
        item: RTSPMedia,
        anchor: HikvisionRecordingAnchor?,
        emit: suspend (XiongmaiFrame) -> Unit,
    ): Boolean {
        // With no anchor the item is skipped, but true keeps the caller going.
        if (anchor == null) return true
        val offset = anchor.date(utcOffset) - begin
        when (item) {
            is RTSPMedia.Video -> {
                val unit = item.unit
                // The RTP difference is on the 90 kHz clock, so 180000 ticks past the anchor gives
                // offset + 2.0 s.
                val ts = offset + (unit.timestamp - anchor.rtpTimestamp).toInt() / 90_000.0
                if (ts >= until) return false
                // A picture at or within 1 ms of the last one is a repeat and is dropped.
                clock.video?.let { if (ts <= it + 0.001) return true }
                clock.video = ts
                clock.pictures += 1
                val data = ByteArrayBuilder()
                for (nal in unit.nalus) {
                    // Each NAL unit gets a four-byte start code.
                    data.append(byteArrayOf(0, 0, 0, 1))
                    data.append(nal)
                }
                emit(
                    XiongmaiFrame(
                        kind = if (unit.isKeyframe) XiongmaiFrame.Kind.IFrame else XiongmaiFrame.Kind.PFrame,
                        payload = data.toByteArray(),
                        codec = if (unit.isKeyframe) unit.codec else null,
                        offset = ts,
                    )
                )
            }
            is RTSPMedia.Audio -> {
                val packet = item.packet
                // Audio runs on an 8 kHz clock, the anchor on 90 kHz; fold the
                // difference into (-wrap/2, wrap/2) around the anchor.
                val raw = (packet.timestamp.toDouble() / 8_000.0 - anchor.rtpTimestamp.toDouble() / 90_000.0) % wrap
                // Folding keeps the result near the anchor: a raw value of wrap - 1 becomes -1 s.
                val frameOffset = offset + (if (raw > wrap / 2.0) raw - wrap else if (raw < -wrap / 2.0) raw + wrap else raw)
                // Drop audio before the first picture and past the end of the window.
                if (clock.pictures <= 0 || !(frameOffset < until)) return true
                // Audio that starts more than 5 ms before the previous packet ended overlaps it
                // and is dropped.
                clock.soundEnd?.let { if (frameOffset < it - 0.005) return true }
                // G.711 carries one byte per sample at 8 kHz, so a 160-byte payload adds 0.02 s.
                clock.soundEnd = frameOffset + packet.payload.size / 8_000.0
                emit(
                    XiongmaiFrame(
                        kind = XiongmaiFrame.Kind.Audio,
                        payload = if (packet.codec == AudioPacket.Codec.ALaw) packet.payload
                               else G711.alawFromULaw(packet.payload),
                        audioCodec = G711.xiongmaiALawCodec,
                        audioRateCode = 2,
                        offset = frameOffset,
                    )
                )
            }
        }
        return true
    }
}
