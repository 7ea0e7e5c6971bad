package com.melvinor.watchpost.core

import kotlin.time.Duration

object MDNSSearch {
    val services = listOf("_http._tcp", "_rtsp._tcp", "_onvif._tcp", "_axis-video._tcp", "")

    data class Answer(
        val instances: MutableMap<String, MutableList<String>> = mutableMapOf(),
        val targets: MutableMap<String, Pair<String, Int>> = mutableMapOf(),
        val addresses: MutableMap<String, String> = mutableMapOf(),
    )

    /** The query packet: a DNS header followed by one question per service. */
    fun query(): ByteArray = ByteArrayBuilder().apply {
        // The header has ID 0 and flags 0, and the question count sits in the low byte only, so
        // the service count must stay below 256; the other three counts are zero.
        append(byteArrayOf(0, 0, 0, 0, 0, services.size.toByte(), 0, 0, 0, 0, 0, 0))
        for (service in services) {
            // For example, "_http._tcp" becomes the length-prefixed labels _http, _tcp and local,
            // and empty pieces are skipped.
            for (label in (service.split('.') + "local").filter { it.isNotEmpty() }) {
                val bytes = label.encodeToByteArray()
                append(bytes.size.toByte())
                append(bytes)
            }
            // A zero byte ends the name, followed by QTYPE 12 (PTR) and QCLASS 1 (IN).
            append(byteArrayOf(0, 0, 12, 0, 1))
        }
    }.toByteArray()

    /** Reads a DNS name at [start], following compression pointers, and returns it with the offset after it. */
    fun name(b: ByteArray, start: Int): Pair<String, Int>? {
        val labels = mutableListOf<String>()
        var pos = start
        var end: Int? = null
        var pointers = 0
        while (pos < b.size) {
            val len = u8(b, pos)
            when {
                // After a pointer, the returned offset is the one just past the first pointer, not
                // past the data it pointed to.
                len == 0 -> return labels.joinToString(".") to (end ?: (pos + 1))
                len and 0xC0 == 0xC0 -> {
                    // Allowing at most 10 jumps stops pointers that loop back on each other.
                    if (pos + 1 >= b.size || pointers++ >= 10) return null
                    end = end ?: (pos + 2)
                    // The 14-bit target offset comes from the low six bits of len and the next
                    // byte, so C0 0C jumps to offset 12.
                    pos = ((len and 0x3F) shl 8) or u8(b, pos + 1)
                }

                else -> {
                    val next = pos + 1 + len
                    if (next > b.size) return null
                    labels += b.decodeToString(pos + 1, next)
                    pos = next
                }
            }
        }
        return null
    }

    fun parse(data: ByteArray): Answer? {
        fun u16(bytes: ByteArray, index: Int) = (u8(bytes, index) shl 8) or u8(bytes, index + 1)

        // The reply must be longer than the 12-byte header and have the response bit (0x80 of byte
        // 2) set.
        if (data.size <= 12 || u8(data, 2) and 0x80 == 0) return null
        var pos = 12
        // Each question is skipped as its name plus 4 bytes of type and class.
        repeat(u16(data, 4)) { pos = (name(data, pos)?.second ?: return null) + 4 }
        val answer = Answer()
        // Answer, authority and additional records are all read the same way.
        repeat(u16(data, 6) + u16(data, 8) + u16(data, 10)) {
            // This only skips the iteration, and pos does not change, so every later iteration
            // skips too.
            if (pos + 10 > data.size) return@repeat
            val (owner, afterName) = name(data, pos) ?: return answer
            // The fixed fields are type 2, class 2, TTL 4 and data length 2, which makes 10 bytes.
            val rrEnd = afterName + 10
            if (rrEnd > data.size) return answer
            val type = u16(data, afterName)
            val length = u16(data, afterName + 8)
            pos = rrEnd + length
            if (pos > data.size) return answer
            when {
                type == 1 && length == 4 -> answer.addresses[owner.lowercase()] =
                    (rrEnd until rrEnd + 4).joinToString(".") { u8(data, it).toString() }

                type == 12 -> name(data, rrEnd)?.let { answer.instances.getOrPut(owner) { mutableListOf() } += it.first }
                // The SRV data holds priority, weight and port before the target, so the port is
                // at rrEnd+4 and the name at rrEnd+6. The target is lowercased to match the
                // address keys.
                type == 33 && length > 6 -> name(data, rrEnd + 6)?.let { answer.targets[owner] = it.first.lowercase() to u16(data, rrEnd + 4) }
            }
        }
        return answer
    }

    fun hints(answer: Answer, source: String): Map<String, List<String>> = buildMap<String, MutableList<String>> {
        for ((service, names) in answer.instances) for (name in names) {
            // An instance resolves through its SRV target to an A record; if any link is missing,
            // the sender's address is used instead.
            val address = answer.targets[name]?.let { answer.addresses[it.first] } ?: source
            // For example, name "Cam._http._tcp.local" under "_http._tcp.local" gives the hint
            // "Cam (_http._tcp)".
            val instance = if (name.endsWith(".$service")) name.dropLast(service.length + 1) else name
            val hint = "$instance (${service.replace(".local", "")})"
            val list = getOrPut(address) { mutableListOf() }
            if (hint !in list) list.add(hint)
        }
    }

    suspend fun run(interfaces: List<LocalInterface>, duration: Duration): Map<String, List<String>> {
        val collected = mutableMapOf<String, MutableList<String>>()
        listen(interfaces, duration, query(), port = 5353, group = "224.0.0.251", heard = { data, source ->
            val answer = parse(data) ?: return@listen
            for ((key, values) in hints(answer, source)) {
                val list = collected.getOrPut(key) { mutableListOf() }
                for (value in values) if (value !in list) list.add(value)
            }
        })
        return collected
    }
}
