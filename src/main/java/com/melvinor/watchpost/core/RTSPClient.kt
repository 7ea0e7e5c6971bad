/*
 * Builds an RTSP client from a URL and credentials, fetches a session description over one
 * connection, and turns the SDP text into per-media records. describe opens a connection and
 * starts a deadline. It then sends OPTIONS and DESCRIBE and passes the body to parseSDP. parseFmtp
 * and resolveControl are pure helpers that read one media's format parameters and build its track
 * URL from control and Content-Base.
 */
package com.melvinor.watchpost.core

/** RTSP-клиент: запрос `DESCRIBE` и модель его результата. */
class RTSPClient private constructor(val url: RTSPURL, val user: String, val password: String) {

    /** Медиа-линия SDP с атрибутами. */
    data class Media(val kind: String, val codec: String, val payloadType: Int,
                     val control: String, val fmtp: String?)
    /** Результат `DESCRIBE`: сам SDP, разобранные медиа-линии, `Content-Base`. */
    class DescribeResult(val sdp: String, val media: List<Media>, val contentBase: String?)

    companion object {
        /** Фабрика: явные непустые логин/пароль приоритетны, пустые берутся из учётных данных URL. */
        fun of(url: String, user: String = "", password: String = ""): RTSPClient? {
            // If the URL cannot be split, of returns null instead of throwing.
            val p = RTSPURL.splitCredentials(url) ?: return null
            val u = if (user.isEmpty()) p.user else user
            val w = if (password.isEmpty()) p.password else password
            return RTSPClient(p, u, w)
        }

        /** Имена кодеков для статических типов нагрузки RTP 0/8/26. */
        internal val staticPayloadTypes = mapOf(0 to "PCMU", 8 to "PCMA", 26 to "JPEG")
        /**
         * Captures the payload number and the encoding name up to the first slash or whitespace,
         * so "a=rtpmap:96 H264/90000" gives "H264".
         */
        private val rtpmap = Regex("""a=rtpmap:(\d+)\s+([^/\s]+)""")

        /** Разбор SDP в медиа-линии; атрибуты (`rtpmap`, `control` и др.) привязаны
         *  к последней увиденной медиа-линии. */
        fun parseSDP(sdp: String): List<Media> {
            val out = mutableListOf<Media>()
            var current: Media? = null
            // Trimming each line also strips the trailing '\r' of CRLF line endings.
            for (raw in sdp.split('\n')) {
                val line = raw.trim()
                when {
                    line.startsWith("m=") -> {
                        // A new m= line closes the previous media, so each media is added once,
                        // after all its attributes.
                        current?.let { out.add(it) }
                        val parts = line.drop(2).split(' ').filter { it.isNotEmpty() }
                        // The fourth token is the first payload type, e.g. "video 0 RTP/AVP 96"
                        // gives 96. A missing or non-numeric token gives -1, which finds no static
                        // name, so codec stays "?".
                        val pt = if (parts.size >= 4) parts[3].toIntOrNull() ?: -1 else -1
                        current = Media(parts.firstOrNull() ?: "?",
                            staticPayloadTypes[pt] ?: "?", pt, "", null)
                    }
                    line.startsWith("a=rtpmap:") -> {
                        val m = rtpmap.find(line)
                        // Attributes before the first m= line are dropped because current is still
                        // null. Each rtpmap line overwrites the codec whatever its payload number,
                        // so the last one wins.
                        current = current?.copy(codec = m?.groupValues?.get(2)?.uppercase() ?: (current?.codec ?: "?"))
                    }
                    line.startsWith("a=control:") ->
                        current = current?.copy(control = line.removePrefix("a=control:"))
                    line.startsWith("a=fmtp:") ->
                        current = current?.copy(fmtp = line.removePrefix("a=fmtp:"))
                }
            }
            // Flushes the final media, which no later m= line closes.
            current?.let { out.add(it) }
            return out
        }

        /** Разбор fmtp-строки в ключи нижнего регистра; ведущий номер типа нагрузки отбрасывается. */
        fun parseFmtp(fmtp: String): Map<String, String> {
            var str = fmtp
            // "96 packetization-mode=1" drops "96". A non-numeric first token, or a space at index
            // 0, leaves the string whole.
            val afterFirstToken = str.indexOf(' ') > 0
            if (afterFirstToken) {
                val first = str.substring(0, str.indexOf(' '))
                if (first.toIntOrNull() != null) {
                    str = str.substring(str.indexOf(' ') + 1)
                }
            }
            val res = mutableMapOf<String, String>()
            for (part in str.split(';')) {
                val eq = part.indexOf('=')
                // Parts without '=' are skipped. A repeated key keeps its last value.
                if (eq < 0) continue
                res[part.substring(0, eq).trim().lowercase()] = part.substring(eq + 1).trim()
            }
            return res
        }

        /** Разрешение медиа-`a=control:` против `Content-Base` сессии. Пусто или `*`: базовый URL;
         *  абсолютный без изменений; иначе относительно базового, слэш вставляется только при нужде. */
        fun resolveControl(control: String, base: String): String {
            if (control.isEmpty() || control == "*") return base
            if (control.lowercase().startsWith("rtsp://")) return control
            return if (base.endsWith("/")) base + control else "$base/$control"
        }
    }

    /** `OPTIONS`, затем `DESCRIBE`: таймаут ответа, 401→Unauthorized, не-200→Http, 200 возвращает SDP+медиа. */
    suspend fun describe(): DescribeResult {
        val conn = RTSPConnection(url, user, password)
        conn.open()
        // One deadline covers OPTIONS and DESCRIBE together.
        val watchdog = conn.deadline(RTSPConnection.answerTimeout)
        return try {
            // Only a thrown failure of OPTIONS matters, because its response is not checked.
            conn.request("OPTIONS")
            val response = conn.request("DESCRIBE", headers = listOf("Accept" to "application/sdp"))
            conn.report(response.status)
            when {
                response.status == 401 -> throw RTSPError.Unauthorized()
                response.status != 200 -> throw RTSPError.Http(response.status, "DESCRIBE")
                else -> {
                    val sdp = response.bodyString
                    // The lower-case header lookup yields null when Content-Base is absent.
                    return DescribeResult(sdp, parseSDP(sdp), response.headers["content-base"])
                }
            }
        } catch (t: Throwable) {
            // Once the deadline has expired, any failure becomes Timeout and the original
            // exception is dropped.
            throw if (conn.expired) RTSPError.Timeout() else t
        } finally {
            // The watchdog is cancelled and the connection closed on success and on failure alike.
            watchdog.cancel()
            conn.close()
        }
    }
}
