/*
 * Passes each chunk of received stream bytes to the media parser and sends every RTSP item it
 * yields into the producer channel.
 */
package com.melvinor.watchpost.core

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class LiveStreamCollector(
    private val media: HikConnectMedia,
    private val scope: ProducerScope<RTSPMedia>
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        media.push(value).forEach { scope.send(it) }
        // This check runs after forwarding, so items parsed from the current chunk are already
        // sent when the stream fails.
        if (media.encryptedWithoutKey) throw HikConnectError.NoVerificationCode
    }
}
