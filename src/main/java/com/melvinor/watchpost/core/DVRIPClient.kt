package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * DVRIP protocol client.
 *
 * Logs into a recorder over the DVRIP protocol, builds the request envelopes, matches
 * replies by sequence number, and keeps the session alive. Callers do the domain work;
 * the client is an authenticated envelope exchange channel.
 *
 * All mutable connection and session state (`conn`, `loginInfo`, `sessionID`, `sequence`,
 * the keep-alive task) is touched inside the client's isolation.
 */
class DVRIPClient(
    internal val config: Config,
) : Isolated() {
    data class Config(
        val host: String,
        val port: Int = DeviceFingerprint.dvripPort,
        val user: String = "admin",
        val password: String = "",
        val timeout: Duration = 10.seconds,
        val traffic: TrafficKind = TrafficKind.Control,
        /**
         * When set, connect to the recorder through the XM Cloud relay instead of plain TCP;
         * [host]/[port] are then not used for the link.
         */
        val cloudID: String? = null,
    ) {
        /** Builds the transport for [traffic]: the cloud relay when [cloudID] is set, else direct TCP. */
        internal fun link(traffic: TrafficKind): DVRIPLink =
            if (cloudID != null) XMCloudLink(cloudID, traffic) else TCPConnection(host, port, traffic)
    }

    private var keepAliveTask: Job? = null
    private var conn: DVRIPLink? = null
    private var closedError: DVRIPError? = null
    /** The running [close] shutdown, so a later `close()` awaits the same one. */
    private var closing: Job? = null

    private val pending: ReplyRouter<CompletableDeferred<Message>> = ReplyRouter()
    private var eventChannel: Channel<Message> = Channel(capacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private var sequence: UInt = 0u

    /** Unsolicited messages from the device (alarms and other replies nobody waits for). */
    val events: ReceiveChannel<Message>
        get() = eventChannel

    /** What the device reported at login, or `null` before a successful login. */
    @Volatile
    var loginInfo: LoginInfo? = null
        private set

    /** The last `SystemInfo` reply body. */
    @Volatile
    var deviceInfo: JSONValue = JSONValue.Null
        private set

    @Volatile
    internal var sessionID: UInt = 0u
        private set

    suspend fun isConnected(): Boolean = isolated {
        conn != null && closedError == null
    }

    /** Opens the link to the recorder and starts the reader loop. */
    suspend fun connect(): Unit = isolated {
        ConnectionBudget.shared.admit(config.host)
        val c = config.link(config.traffic)
        try {
            c.open()
        } catch (error: Throwable) {
            ConnectionBudget.shared.failed(config.host, error)
            throw error
        }
        conn = c
        if (closedError != null) {
            // The previous session closed the event channel; open a fresh one for this link.
            eventChannel = Channel(capacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        }
        closedError = null
        readerTask = scope.launch { readLoop(c) }
    }

    /** The reader task, held so the shutdown can cancel it. */
    private var readerTask: Job? = null

    /**
     * Tears the session down: stops the keep-alive, sends a best-effort logout, closes the link and
     * fails every pending request with `Closed`.
     *
     * A concurrent `close()` awaits the same running shutdown. Runs under [NonCancellable] so a
     * cancelled caller still completes the cleanup.
     */
    suspend fun close(): Unit = withContext(NonCancellable + isolation) {
        val inFlight = closing
        if (inFlight != null) {
            inFlight.join() // a close() is running - await the same shutdown
            return@withContext
        }
        val task = scope.launch { shutDown() }
        closing = task
        task.join()
        closing = null
    }

    internal suspend fun shutDown() {
        keepAliveTask?.cancel()
        keepAliveTask = null
        if (loginInfo != null && conn != null && closedError == null) {
            bestEffort(MessageID.Logout, JSONValue.obj("Name" to ""))
        }
        conn?.let {
            conn = null
            it.close()
        }
        readerTask?.cancel()
        readerTask = null
        finish(DVRIPError.Closed())
    }

    /** Like [request] but ignores the reply and any failure. */
    internal suspend fun bestEffort(
        id: MessageID,
        json: JSONValue,
        timeout: Duration = 1.seconds,
    ) {
        try {
            request(id.rawValue, json, timeout = timeout)
        } catch (e: Exception) {
            // best effort: failures are ignored
        }
    }

// MARK: - Login

    suspend fun login(): JSONValue = isolated {
        val args = JSONValue.obj(
            "EncryptType" to "MD5",
            "LoginType" to "DVRIP-Web",
            "UserName" to config.user,
            "PassWord" to sofiaHash(config.password),
        )
        val resp: Message
        try {
            resp = request(MessageID.Login, args, includeSession = false)
        } catch (error: Throwable) {
            ConnectionBudget.shared.failed(config.host, error)
            throw error
        }
        val ret = resp.ret ?: -1
        if (ret != 100) {
            val failure = DVRIPError.LoginFailed(ret, describe(ret))
            ConnectionBudget.shared.failed(config.host, failure)
            throw failure
        }
        ConnectionBudget.shared.succeeded(config.host)

        resp.body["SessionID"]?.let { s ->
            sessionID = parseSession(s)
        }
        val alive = resp.body["AliveInterval"]?.int ?: 20
        val chans = resp.body["ChannelNum"]?.int ?: 0
        val dtype = (resp.body["DeviceType "] ?: resp.body["DeviceType"])?.string ?: ""
        val info = LoginInfo(alive, chans, dtype)
        loginInfo = info
        OpenSessions.add(this@DVRIPClient)
        startKeepAlive(info.aliveInterval)
        return@isolated resp.body
    }

    // MARK: - Generic JSON call (protocol layer)

    /**
     * Sends a raw request with msgID and body Name. This is a low-level helper, not a domain API.
     *
     * Returns the whole reply body; callers read their keys from it.
     */
    suspend fun call(messageID: Int, name: String): JSONValue {
        return request(messageID, JSONValue.obj("Name" to name)).body
    }

    /**
     * Reads the recorder's advertised ability by name.
     *
     * Returns `body[name]` on success, `null` when the device doesn't support it (`Ret 607`) or has no data.
     */
    suspend fun readAbility(name: String): JSONValue? {
        return read(MessageID.Ability, name)
    }

    /** Reads a configuration value by name, or `null` when the device doesn't support it (`Ret 607`) or has no data. */
    suspend fun readConfig(name: String): JSONValue? {
        return read(MessageID.ConfigGet, name)
    }

    /**
     * Writes a configuration value by name. Returns [SetResult.RebootRequired] when the device reports
     * that a restart is needed, else [SetResult.Ok].
     */
    suspend fun writeConfig(name: String, value: JSONValue): SetResult {
        return write(MessageID.ConfigSet, name, value)
    }

    // MARK: - Typed accessors

    /** The device's channel titles, or `null` when unsupported (`Ret 607`) or no data. */
    suspend fun channelTitles(): List<String>? {
        return read(MessageID.ChannelTitle, "ChannelTitle")?.stringArray
    }

    /** Writes the device's channel titles. */
    suspend fun setChannelTitles(titles: List<String>): SetResult {
        return write(MessageID.ChannelTitleSet, "ChannelTitle", JSONValue.of(titles))
    }

    /** Reads the device's `SystemInfo` block (also cached in [deviceInfo]). */
    suspend fun systemInfo(): JSONValue {
        deviceInfo = request(MessageID.SystemInfo, JSONValue.obj("Name" to "SystemInfo")).body
        return deviceInfo
    }

    /** Reads a configuration block by name and returns the whole reply body. */
    suspend fun getConfig(name: String): JSONValue {
        return request(MessageID.ConfigGet, JSONValue.obj("Name" to name)).body
    }

    /**
     * Reads `[name]` from a config reply:
     *
     *  - `Ret 607` (not supported) -> `null`.
     *  - no `Ret` and no data -> `null`.
     *
     * Fails for other error codes, for a reply that is about a different item (a silently wrong answer
     * is worse than an error), and for a successful reply without the data.
     */
    private suspend fun read(id: MessageID, name: String): JSONValue? = isolated {
        val resp = request(id, JSONValue.obj("Name" to name))
        resp.ret?.let { ret ->
            when (ret) {
                100 -> {}
                607 -> return@isolated null
                else -> {
                    throw DVRIPError.Failure(ret, name)
                }
            }
        }
        resp.body[name]?.let { return@isolated it }
        val about = resp.body["Name"]?.string
        if (about != null && about.isNotEmpty() && about != name) {
            conn?.journal("× reply to $name is about $about")
            throw DVRIPError.BadResponse("reply to $name is about $about")
        }
        if (resp.ret == null) return@isolated null
        conn?.journal("× no $name in the reply")
        throw DVRIPError.NoData(name)
    }

    /** Writes `value` under `Name`. `100` -> `Ok`, `150`/`602`/`603` -> `RebootRequired`, others throw. */
    private suspend fun write(id: MessageID, name: String, value: JSONValue): SetResult {
        val args = JSONValue.obj("Name" to name, name to value)
        val resp = request(id, args)
        val ret = resp.ret
        return when (ret) {
            100 -> SetResult.Ok
            150, 602, 603 -> SetResult.RebootRequired
            null -> throw DVRIPError.BadResponse("no Ret for $name")
            else -> throw DVRIPError.Failure(ret, name)
        }
    }

    // MARK: - Request

    /**
     * Sends a request and awaits its reply. [includeSession] adds the session id to the body.
     */
    suspend fun request(
        id: MessageID,
        json: JSONValue,
        includeSession: Boolean = true,
    ): Message {
        return request(id.rawValue, json, includeSession)
    }

    /**
     * Sends a request with a raw msg id and awaits its reply; [timeout] bounds the wait when given,
     * else the config's timeout applies.
     */
    suspend fun request(
        id: Int,
        json: JSONValue,
        includeSession: Boolean = true,
        timeout: Duration? = null,
    ): Message = isolated {
        closedError?.let { error ->
            throw error
        }
        val c = conn ?: throw DVRIPError.ConnectionFailed("not connected")
        val body = if (includeSession) {
            JSONValue.Object(json.obj.orEmpty() + ("SessionID" to JSONValue.Text(hex0x(sessionID.toULong(), 8))))
        } else {
            json
        }
        val packet = encode(id, sessionID, sequence, body)
        val seq = sequence
        sequence += 1u
        if (CoreDebug.enabled) {
            val name = json["Name"]?.string.orEmpty()
            println("[dvrip] → msg=$id seq=$seq $name")
        }
        // Keep-alives are left out of the journal.
        if (id != MessageID.KeepAlive.rawValue) {
            c.journal("→ ${journalName(id)} ${DeviceJournal.summary(json)}")
        }

        val waiter = CompletableDeferred<Message>()
        pending.sent(seq, id + 1, waiter)
        // The send and the reply timeout run as separate tasks; both fail the request on error.
        scope.launch {
            try {
                c.write(packet)
            } catch (error: Throwable) {
                fail(seq, error)
            }
        }
        val timer = scope.launch {
            delay(timeout ?: config.timeout)
            fail(seq, DVRIPError.Timeout())
        }
        try {
            waiter.await()
        } catch (cancel: CancellationException) {
            // The waiting caller went away: drop the pending entry so nothing resumes it later.
            fail(seq, cancel)
            throw cancel
        } finally {
            timer.cancel()
        }
    }

    /** Sends a request whose reply is ignored; nothing waits for it. */
    suspend fun post(id: Int, json: JSONValue): Unit = isolated {
        closedError?.let { error ->
            throw error
        }
        val c = conn ?: throw DVRIPError.ConnectionFailed("not connected")
        val body = JSONValue.Object(json.obj.orEmpty() + ("SessionID" to JSONValue.Text(hex0x(sessionID.toULong(), 8))))
        val packet = encode(id, sessionID, sequence, body)
        pending.ignore(sequence, id + 1)
        sequence += 1u
        c.journal("→ ${journalName(id)} ${DeviceJournal.summary(json)}")
        c.write(packet)
    }

    internal fun fail(seq: UInt, error: Throwable) {
        val entry = pending.abandon(seq) ?: return
        if (error is DVRIPError.Timeout) {
            conn?.journal("× no reply to ${journalName(entry.expectedID - 1)}")
        }
        entry.waiter.completeExceptionally(error)
    }

    internal suspend fun readLoop(c: DVRIPLink) {
        try {
            while (true) {
                val reply = readMessage(c)
                if (CoreDebug.enabled) {
                    println("[dvrip] ← msg=${reply.messageID} seq=${reply.sequence} Ret=${reply.ret ?: "-"}")
                }
                reply.ret?.let { ret ->
                    if (ret != 100 && reply.messageID != MessageID.AlarmInfo.rawValue) {
                        c.journal("← ${journalName(reply.messageID)} Ret=$ret")
                    }
                }
                when (val route = pending.route(reply.sequence, reply.messageID)) {
                    is ReplyRouter.Route.Waiter -> route.waiter.complete(reply)
                    is ReplyRouter.Route.Event -> {
                        eventChannel.trySend(reply)
                    }
                    // A reply nobody waits for any more; it doesn't end the session.
                    is ReplyRouter.Route.Late -> c.journal("← late reply ${journalName(reply.messageID - 1)}, dropped")
                }
            }
        } catch (e: Throwable) {
            // Any read failure ends the session.
        }
        finish(DVRIPError.Closed())
    }

    private fun finish(error: DVRIPError) {
        if (closedError == null) closedError = error
        OpenSessions.remove(this)
        for (waiter in pending.drain()) waiter.completeExceptionally(error)
        eventChannel.close() // an `events` for-loop sees the end of events
        keepAliveTask?.cancel()
    }

    private fun startKeepAlive(seconds: Int) {
        keepAliveTask?.cancel()
        keepAliveTask = scope.launch {
            while (true) {
                delay(seconds.seconds)
                post(MessageID.KeepAlive.rawValue, JSONValue.obj("Name" to "KeepAlive"))
            }
        }
    }

    companion object {
        /**
         * XM/Sofia password hash: the MD5 digest's byte pairs summed mod 62 and mapped to an
         * alphanumeric charset - 8 characters.
         */
        fun sofiaHash(password: String): String {
            val digest = PlatformDigest.md5(password.encodeToByteArray())
            val charset = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            var out = ""
            for (i in 0 until 8) {
                val s = digest.u8(i * 2) + digest.u8(i * 2 + 1)
                out += charset[s % 62]
            }
            return out
        }

        /** Maps a known return code to a human-readable string, otherwise just the code. */
        fun describe(ret: Int): String = when (ret) {
            100 -> "success"
            101 -> "unknown error"
            102 -> "version not supported"
            103 -> "request not allowed"
            104, 207 -> "user already logged in"
            105 -> "user not logged in"
            106 -> "wrong user name or password"
            107 -> "no permission"
            108 -> "device timeout"
            109 -> "not found"
            117 -> "malformed message"
            119 -> "no files"
            150 -> "success, restart required"
            203 -> "wrong password"
            205 -> "account locked"
            206 -> "account blacklisted"
            515 -> "upgrade complete"
            602 -> "device application restart required"
            603 -> "device restart required"
            604 -> "file write error"
            605 -> "function not supported"
            606 -> "validation failed"
            607 -> "not supported by the device"
            608 -> "config parse error"
            else -> "code $ret"
        }

        /**
         * A msg id for the device-command journal: its `MessageID` case name plus raw id, or just the
         * raw id when unknown.
         */
        internal fun journalName(id: Int): String {
            val known = MessageID.entries.firstOrNull { it.rawValue == id }
            if (known != null) {
                var caseName = known.name
                if (caseName.isNotEmpty()) {
                    caseName = caseName.substring(0, 1).lowercase() + caseName.substring(1)
                }
                return "$caseName ($id)"
            }
            return "$id"
        }

        internal fun encode(messageID: Int, session: UInt, sequence: UInt, json: JSONValue): ByteArray {
            val jsonData = json.jsonString.encodeToByteArray()
            // 20-byte header, the JSON, and a trailing zero terminator.
            val total = 20 + jsonData.size + 1
            val buf = ByteArray(total)
            buf[0] = 0xFF.toByte()
            buf[1] = 0x01
            fun le(buf: ByteArray, off: Int, value: UInt, width: Int) {
                for (i in 0 until width) buf[off + i] = (value shr (8 * i)).toByte()
            }
            le(buf, 4, session, 4)
            le(buf, 8, sequence, 4)
            // buf[12..13] stays 0
            le(buf, 14, messageID.toUInt(), 2)
            // +1 because of the trailing zero terminator.
            le(buf, 16, (jsonData.size + 1).toUInt(), 4)
            jsonData.copyInto(buf, 20)
            return buf
        }

        internal fun decodeHeader(head: ByteArray): Header {
            fun u32(b: ByteArray, off: Int): UInt =
                b.u8(off).toUInt() or
                    (b.u8(off + 1).toUInt() shl 8) or
                    (b.u8(off + 2).toUInt() shl 16) or
                    (b.u8(off + 3).toUInt() shl 24)

            // A valid header is exactly 20 bytes beginning with `0xFF`; anything else is a bad response.
            if (head.size != 20 || head.u8(0) != 0xFF) throw DVRIPError.BadResponse("bad header")
            return Header(
                messageID = head.u8(14) or (head.u8(15) shl 8),
                session = u32(head, 4),
                sequence = u32(head, 8),
                length = u32(head, 16).toInt(),
            )
        }

        private suspend fun readMessage(c: DVRIPLink): Message {
            val header = decodeHeader(c.readExactly(20))
            val body = if (header.length > 0) c.readExactly(header.length) else ByteArray(0)
            // Trim trailing zero bytes before decoding JSON.
            var end = body.size
            while (end > 0 && body[end - 1] == 0.toByte()) end--
            if (end == 0) {
                return Message(header.messageID, header.sequence, header.session, JSONValue.Object(emptyMap()))
            }
            JSONValue.parse(body.decodeToString(0, end))?.let { json ->
                return Message(header.messageID, header.sequence, header.session, json)
            }
            return Message(header.messageID, header.sequence, header.session, body = JSONValue.Null, raw = body)
        }

        /** SessionID arrives as a hex string or a number. */
        private fun parseSession(v: JSONValue): UInt {
            if (v is JSONValue.Number) return v.value.toLong().toInt().toUInt()
            val s = v.string ?: return 0u
            val body = if (s.startsWith("0x")) s.drop(2) else s
            return body.toUIntOrNull(16) ?: 0u
        }

        /** Closes every open session. */
        suspend fun closeAll(): Unit = coroutineScope {
            for (client in OpenSessions.all.toList()) {
                launch { client.close() }
            }
        }

        /** The number of live sessions. */
        val openCount: Int
            get() = OpenSessions.all.size
    }

    class Header(
        val messageID: Int,
        val session: UInt,
        val sequence: UInt,
        val length: Int,
    )

    enum class MessageID(val rawValue: Int) {
        Login(1000), Logout(1002), KeepAlive(1006),
        SystemInfo(1020),
        ConfigSet(1040), ConfigGet(1042),
        ChannelTitleSet(1046), ChannelTitle(1048),
        Ability(1360),
        Ptz(1400), MonitorControl(1410), Monitor(1413), Playback(1420), PlaybackClaim(1424),
        FileQuery(1440), LogQuery(1442), Calendar(1446), Machine(1450), TimeQuery(1452),
        AuthorityList(1470), Users(1472), Groups(1474),
        GuardAlarm(1500), UnguardAlarm(1502), AlarmInfo(1504),
        MailTest(1636), FtpTest(2008),
    }

    class Message(
        val messageID: Int,
        val sequence: UInt,
        val session: UInt,
        val body: JSONValue,
        val raw: ByteArray? = null,
    ) {
        val ret: Int?
            get() = body["Ret"]?.int
    }

    data class LoginInfo(val aliveInterval: Int, val channelCount: Int, val deviceType: String)

    enum class SetResult { Ok, RebootRequired }
}
