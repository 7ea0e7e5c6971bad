/*
 * Throttles and backs off connection attempts per host, shared across the process through
 * [shared]. Callers await [admit] before connecting and then report the outcome with [succeeded]
 * or [failed]. [watch] wraps a media flow: it reports the first item through [mediaFlowing] and
 * fails the flow when data stops. All per-host state sits in one map guarded by a Mutex and is
 * timed on the monotonic clock.
 */
package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.time.TimeSource.Monotonic.ValueTimeMark
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConnectionBudget {
    // Waits for the host's next slot (spaced by [spacing]) and until any backoff has expired.
    public suspend fun admit(host: String) {
        coroutineContext.ensureActive()
        while (true) {
            var wait: Duration
            lock.withLock {
                val now = clock.markNow()
                val entry = hosts.getOrPut(host) { Host(next = now, blockedUntil = now) }
                // The slot is the latest of now, the host's reserved next slot and the end of its
                // backoff. Reserving slot plus spacing before unlocking makes concurrent callers
                // queue: three calls at the same instant wait 0, 250 and 500 ms.
                val slot = maxOf(now, entry.next, entry.blockedUntil)
                entry.next = slot + ConnectionBudget.spacing
                wait = slot - now
            }
            // The sleep happens outside the lock, so other hosts and callers aren't held up.
            if (wait.isPositive()) delay(wait)

            // A failure recorded during the sleep may have pushed blockedUntil later, so the
            // backoff is checked again; if it still holds, the loop reserves a new slot.
            val admitted = lock.withLock {
                // No entry means nothing blocks the host.
                val entry = hosts[host] ?: return@withLock true
                entry.blockedUntil.hasPassedNow()
            }
            if (admitted) return
            coroutineContext.ensureActive()
        }
    }

    public suspend fun succeeded(host: String) = lock.withLock {
        val entry = hosts[host]
        // A stalled host stays penalised, because only mediaFlowing clears a stall and its failure
        // count; a successful connection does not.
        if (entry == null || entry.stalled) return@withLock
        entry.failures = 0
        // minOf ends any remaining backoff at once and leaves a block that has already expired
        // where it is.
        entry.blockedUntil = minOf(entry.blockedUntil, clock.markNow())
    }

    public suspend fun mediaFlowing(host: String) = lock.withLock {
        val entry = hosts[host]
        // Returns early when there is neither a failure count nor a stall to clear.
        if (entry == null || (entry.failures == 0 && !entry.stalled)) return@withLock
        entry.failures = 0
        entry.stalled = false
        entry.blockedUntil = minOf(entry.blockedUntil, clock.markNow())
    }

    public suspend fun failed(host: String, error: Throwable) {
        // Errors that aren't the device's fault, such as cancellation or a refused connection,
        // never touch the budget.
        if (!isDeviceFailure(error)) return
        val (failures, delaySec) = lock.withLock {
            val mark = clock.markNow()
            val entry = hosts.getOrPut(host) { Host(next = mark, blockedUntil = mark) }
            // This return leaves failed entirely. While a backoff is running, further failures are
            // not counted again and nothing is logged, for example when parallel streams to the
            // same host fail together.
            if (entry.blockedUntil > mark) return
            // A NoMedia error also marks the host stalled, and succeeded will not undo that.
            entry.failures++
            if (error is LiveError.NoMedia) entry.stalled = true
            val backoff = ConnectionBudget.backoff(entry.failures)
            entry.blockedUntil = mark + backoff.seconds
            entry.failures to backoff
        }
        val text = "failure $failures (${error.message ?: error}), next attempt in ${delaySec.toInt()} s"
        if (CoreDebug.enabled) println("[budget] $host: $text")
        DeviceJournal.shared.log(host, "budget: $text")
    }

    public suspend fun blockedFor(host: String): Double = lock.withLock {
        val entry = hosts[host] ?: return@withLock 0.0
        // Remaining backoff in seconds at millisecond precision, never negative; 0 for an unknown
        // host.
        max(0.0, (entry.blockedUntil - clock.markNow()).inWholeMilliseconds / 1000.0)
    }

    private class Host(var next: ValueTimeMark, var blockedUntil: ValueTimeMark) {
        var failures: Int = 0
        var stalled: Boolean = false
    }

    private val clock = TimeSource.Monotonic
    private val lock = Mutex()
    private val hosts = mutableMapOf<String, Host>()

    public companion object {
        public const val firstBackoff: Double = 2.0
        public const val maxBackoff: Double = 60.0

        public val shared: ConnectionBudget = ConnectionBudget()

        public val spacing: Duration = 250.milliseconds

        public val stallTimeout: Duration = 10.seconds

        // Doubles from firstBackoff for each failure and caps at maxBackoff: 1 to 6 failures give
        // 2, 4, 8, 16, 32 and 60 s (64 is capped). A count below 1 is treated as 1.
        internal fun backoff(afterFailures: Int): Double =
            min(ConnectionBudget.firstBackoff * 2.0.pow((afterFailures.coerceAtLeast(1) - 1).toDouble()), ConnectionBudget.maxBackoff)

        // Authentication failures, timeouts and dropped connections count against the host, and so
        // does every LiveError. Protocol-level answers, a refused connection and denied
        // local-network access don't.
        internal fun isDeviceFailure(error: Throwable): Boolean = when (error) {
            is CancellationException -> false
            is DVRIPError -> when (error) {
                is DVRIPError.LoginFailed, is DVRIPError.Timeout,
                is DVRIPError.Closed, is DVRIPError.ConnectionFailed -> true
                is DVRIPError.Failure, is DVRIPError.BadResponse, is DVRIPError.NoData -> false
            }
            is RTSPError -> when (error) {
                is RTSPError.Unauthorized, is RTSPError.Timeout -> true
                else -> false
            }
            is ISAPIError -> when (error) {
                is ISAPIError.Unauthorized -> true
                else -> false
            }
            is ONVIFError -> when (error) {
                is ONVIFError.Unauthorized -> true
                else -> false
            }
            is HTTPError -> when (error) {
                is HTTPError.Timeout -> true
                else -> false
            }
            is LiveError -> true
            is TCPError -> when (error) {
                is TCPError.Closed, is TCPError.Failed, is TCPError.Certificate -> true
                is TCPError.Refused, is TCPError.LocalNetworkDenied -> false
            }
            else -> false
        }

        public fun watch(
            upstream: Flow<RTSPMedia>,
            host: String,
            stall: Duration = ConnectionBudget.stallTimeout,
            start: Duration? = null,
            countsForDevice: Boolean = true, // when false, a stall is not charged to the host's budget
        ): Flow<RTSPMedia> = channelFlow {
            val data = LastData()
            val watchdog = launch {
                while (true) {
                    delay(1.seconds)
                    // Before data.started holds, the limit is the larger of stall and start: with
                    // stall 10 s and start 30 s, the first data gets 30 s. The check runs once a
                    // second, so a stall is noticed up to a second late.
                    val limit = if (data.started) stall else maxOf(stall, start ?: Duration.ZERO)
                    if (data.idle < limit) continue
                    val error = LiveError.NoMedia(limit.inWholeSeconds.toInt())
                    // The host is charged only when MediaActivity also reports it idle that long,
                    // so another stream from the same host that is still delivering keeps the
                    // budget clean.
                    if (countsForDevice && MediaActivity.shared.idle(host) >= limit) {
                        ConnectionBudget.shared.failed(host, error)
                    }
                    // Throwing in the child cancels the channelFlow, and the error reaches the
                    // collector as the flow's failure.
                    throw error
                }
            }
            var first = true
            upstream.collect {
                data.touch()
                MediaActivity.shared.touch(host)
                // mediaFlowing runs once per watched flow, on its first item.
                if (first) {
                    first = false
                    ConnectionBudget.shared.mediaFlowing(host)
                }
                send(it)
            }
            // channelFlow waits for its children, so without this cancel the endless watchdog
            // would keep the flow from completing when upstream ends.
            watchdog.cancel()
        }
    }
}
