/*
 * Writes the frame to the link, and turns any write error into a failure of request `sequence`.
 */
package com.melvinor.watchpost.core

private suspend fun DVRIPClient.writeRequest(link: DVRIPLink, frame: ByteArray, sequence: UInt) {
    try {
        link.write(frame)
    } catch (error: Throwable) {
        fail(sequence, error)
    }
}
