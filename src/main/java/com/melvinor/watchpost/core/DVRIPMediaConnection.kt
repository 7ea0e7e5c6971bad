package com.melvinor.watchpost.core

/**
 * One dedicated media connection with its own link, session and sequence.
 */
class DVRIPMediaConnection internal constructor(
    private val conn: DVRIPLink,
    private val session: UInt,
) {
    private var sequence: UInt = 0u
    suspend fun open() = conn.open()
    fun close() = conn.close()

    suspend fun send(messageID: Int, json: JSONValue) {
        val payload = JSONValue.Object((json.obj ?: emptyMap()) + ("SessionID" to JSONValue.Text(hex0x(session.toULong(), 8))))
        val wire = DVRIPClient.encode(messageID, session, sequence, payload)
        sequence += 1u
        conn.journal("→ ${DVRIPClient.journalName(messageID)} ${DeviceJournal.summary(json)}")
        conn.write(wire)
    }

    /** Reads the next packet regardless of message id or session. Callers validate the reply. */
    suspend fun readPacket(): Packet {
        // 20-byte packet header
        val header = DVRIPClient.decodeHeader(conn.readExactly(20))
        val payload = if (header.length > 0) conn.readExactly(header.length) else ByteArray(0)
        return Packet(header.messageID, payload)
    }

    class Packet(val messageID: Int, val payload: ByteArray)
}
