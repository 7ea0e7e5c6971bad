package com.melvinor.watchpost.core

import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * HTTP camera client: live MJPEG video, WAV audio and single snapshots over
 * plain HTTP. `{user}` and `{password}` placeholders in the configured paths
 * are replaced with the percent-encoded credentials.
 */
class HTTPCameraClient(
    credentials: DeviceCredentials,
    setup: HTTPCameraSetup,
) {
    val host: String = credentials.host
    val port: Int = credentials.port

    /**
     * Construction fails when the setup has no paths.
     */
    val paths: HTTPCameraPaths =
        setup.paths ?: throw HTTPCameraError.NoVideoPath()

    /** The profile named by the setup, or null when there is none. */
    val profile: HTTPCameraProfile? = HTTPCameraProfile.named(setup.profile)

    // Substituted into paths and sent when a request logs in.
    private val user: String = credentials.user
    private val password: String = credentials.password

    /**
     * Device info from the profile's info page, fetched without logging in.
     * Null when there is no profile or the profile has no info page; a 401
     * throws [HTTPCameraError.Unauthorized].
     */
    suspend fun identity(): DeviceInfo? {
        val infoPage = profile?.info ?: return null
        // With authenticate false, the client gets an empty user and password.
        return HTTPCameraIdentity.parse(get(infoPage, authenticate = false).decodeToString())
    }

    /** Snapshot: one authenticated GET of the snapshot path, the raw body. */
    suspend fun snapshot(): ByteArray {
        val snapshot = paths.snapshot ?: throw HTTPCameraError.NoPath()
        return get(snapshot, authenticate = true)
    }

    /**
     * Live MJPEG: a flow of JPEG frames timestamped on a 90 kHz clock from
     * stream open.
     * @param countStalls forwarded to [ConnectionBudget.watch].
     */
    fun live(countStalls: Boolean = true): Flow<RTSPMedia> =
        ConnectionBudget.watch(flow {
            val videoPath = paths.video
            ConnectionBudget.shared.admit(host)
            val client = HTTPClient(host, port, user, password, TrafficKind.Live, 15.seconds)
            // Becomes true once the camera has answered. From then on, success or failure has
            // already been reported to the budget, so the catch below must not report it again.
            var answered = false
            try {
                var splitter: MJPEGSplitter? = null
                val clock = TimeSource.Monotonic.markNow()
                val status = client.stream(
                    url(videoPath),
                    idle = 15.seconds,
                    opened = { head ->
                        answered = true
                        DeviceJournal.shared.log(host, "http GET ${logged(videoPath)} → 200")
                        ConnectionBudget.shared.succeeded(host)
                        val contentType = head["content-type"] ?: ""
                        splitter = MJPEGSplitter.of(contentType)
                            ?: throw HTTPCameraError.NotMultipart(contentType)
                    },
                    piece = { chunk ->
                        val frames = checkNotNull(splitter).push(chunk)
                        for (jpeg in frames) {
                            // 90 kHz ticks since the stream opened
                            val ticks = clock
                                .elapsedNow()
                                .inWholeNanoseconds * 9 / 100_000
                            // toUInt keeps the low 32 bits of the tick count, so timestamps wrap
                            // after 2^32 ticks, about 13.25 hours of streaming. For example, 1 s
                            // is 1_000_000_000 * 9 / 100_000 = 90_000 ticks.
                            emit(RTSPMedia.Video(VideoAccessUnit(
                                codec = VideoCodec.Jpeg,
                                nalus = listOf(jpeg),
                                timestamp = ticks.toUInt(),
                                isKeyframe = true,
                            )))
                        }
                    },
                )
                if (status != 200) {
                    // Set before check so that whatever check throws is not reported as a second
                    // failure in the catch below.
                    answered = true
                    DeviceJournal.shared.log(host, "http GET ${logged(videoPath)} → $status")
                    check(status, videoPath)
                }
            } catch (error: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown without being reported, because stopping the collection
                // is not a device failure.
                throw error
            } catch (error: Exception) {
                if (!answered) ConnectionBudget.shared.failed(host, error)
                throw error
            } finally {
                // The client is closed on every exit path: normal end, error or cancellation.
                client.close()
            }
        }, host, countsForDevice = countStalls)

    /**
     * Live audio: the WAV stream at the audio path, split into packets.
     * Without an audio path the flow fails with [HTTPCameraError.NoPath].
     */
    fun sound(countStalls: Boolean = true): Flow<RTSPMedia> {
        // With no audio path the error appears only when the flow is collected, and this flow is
        // not wrapped by ConnectionBudget.watch.
        val path = paths.audio ?: return flow { throw HTTPCameraError.NoPath() }
        return ConnectionBudget.watch(flow {
            ConnectionBudget.shared.admit(host)
            val client = HTTPClient(host, port, user, password, TrafficKind.Live, 15.seconds)
            var answered = false
            try {
                val splitter = WAVStreamSplitter()
                val status = client.stream(
                    url(path),
                    idle = 15.seconds,
                    opened = {
                        answered = true
                        DeviceJournal.shared.log(host, "http GET ${logged(path)} → 200")
                        ConnectionBudget.shared.succeeded(host)
                    },
                    piece = { chunk ->
                        for (packet in splitter.push(chunk)) emit(RTSPMedia.Audio(packet))
                    },
                )
                if (status != 200) {
                    answered = true
                    DeviceJournal.shared.log(host, "http GET ${logged(path)} → $status")
                    check(status, path)
                }
            } catch (error: kotlinx.coroutines.CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!answered) ConnectionBudget.shared.failed(host, error)
                throw error
            } finally {
                client.close()
            }
        }, host, countsForDevice = countStalls)
    }

    /**
     * Credentials are substituted before the leading slash is added, so "cgi/snap?u={user}" with
     * user "admin" becomes "/cgi/snap?u=admin".
     */
    internal fun url(path: String): String {
        val withCredentials = path
            .replace("{user}", RTSPURL.percentEncoded(user))
            .replace("{password}", RTSPURL.percentEncoded(password))
        return if (withCredentials.startsWith("/")) withCredentials else "/$withCredentials"
    }

    // One GET, logging in only when asked; a failure before any response is
    // reported to the connection budget.
    private suspend fun get(path: String, authenticate: Boolean): ByteArray {
        ConnectionBudget.shared.admit(host)
        val client = HTTPClient(
            host = host,
            port = port,
            user = if (authenticate) user else "",
            password = if (authenticate) password else "",
        )
        val response =
            try {
                client.request("GET", url(path))
            } catch (error: kotlinx.coroutines.CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only transport errors are reported here. The response status is reported by
                // check.
                ConnectionBudget.shared.failed(host, error)
                throw error
            } finally {
                client.close()
            }
        // The configured path is logged, not the result of url, and its query is cut off, so
        // substituted credentials never reach the journal.
        DeviceJournal.shared.log(
            host,
            "http GET ${logged(path)} → ${response.status}, ${response.body.size} B",
        )
        check(response.status, path)
        return response.body
    }

    // 401 is reported as a failure and thrown as Unauthorized; any other
    // status counts as a success, and a non-200 one then throws.
    private suspend fun check(status: Int, path: String) {
        // A 401 counts as a failure. Every other status means the device answered, so it counts as
        // a success even when it is not 200.
        if (status == 401) {
            ConnectionBudget.shared.failed(host, HTTPCameraError.Unauthorized())
            throw HTTPCameraError.Unauthorized()
        }
        ConnectionBudget.shared.succeeded(host)
        if (status != 200) throw HTTPCameraError.Http(status, logged(path))
    }

    companion object {
        /** The journal label for a request path: the path without its `?query`. */
        internal fun logged(path: String): String = path.substringBefore('?')
    }
}
