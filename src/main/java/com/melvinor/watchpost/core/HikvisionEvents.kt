package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlin.jvm.internal.Ref

/**
 * The device's alert stream as a flow of decoded [XMLTree] events.
 *
 * Rides the shared [ConnectionBudget], and notes in the [DeviceJournal] how the stream ended.
 *
 * @throws ISAPIError for the device's own refusals; plain exceptions for network failures.
 */
public fun ISAPIClient.alerts(): Flow<XMLTree> = flow {
    val path = "/ISAPI/Event/notification/alertStream"
    // Admission comes before the try, so a refusal here is not reported to the budget and is not
    // journaled.
    ConnectionBudget.shared.admit(host)
    var failureReported = false
    // Set by the status callback once the device answers 200, and counted by the body callback.
    val answered = Ref.BooleanRef()
    val received = Ref.IntRef()
    val startedAt = TimeSource.Monotonic.markNow()

    fun journalClosed(reason: String) {
        DeviceJournal.shared.log(
            host,
            "isapi alertStream closed ($reason): ${received.element} B, ${startedAt.elapsedNow().inWholeSeconds} s",
        )
    }

    try {
        val splitter = HikvisionAlertSplitter()
        // The status callback records the success and emits the synthetic "open" tree before any
        // event; the body callback splits the bytes into alert trees.
        val opened = AlertsStatusOpen(answered, this@alerts, path, this)
        val feed = AlertsStatusFeed(received, splitter, this)
        val status = http.stream(path, 30.seconds, { opened(it) }, { feed(it) })

        if (status != 200) {
            failureReported = true
            DeviceJournal.shared.log(host, "isapi GET $path → $status")
            if (status == 401) {
                ConnectionBudget.shared.failed(host, ISAPIError.Unauthorized())
                throw ISAPIError.Unauthorized()
            }
            // The device answered, so the connection itself counts as working.
            ConnectionBudget.shared.succeeded(host)
            throw ISAPIError.Http(status, path)
        }
        journalClosed("ended")
    } catch (cancellation: CancellationException) {
        journalClosed("cancelled")
        throw cancellation
    } catch (failure: Exception) {
        // A non-200 status has already been reported to the budget above, and an answered
        // stream has already counted as a success, so neither is counted again as a failure.
        if (!failureReported && !answered.element) ConnectionBudget.shared.failed(host, failure)
        // A failure before any data arrived is not journaled as a closed stream.
        if (received.element > 0) journalClosed(failure.message ?: "$failure")
        throw failure
    }
}

/**
 * Follows the Hikvision alert stream as alarm events.
 *
 * Every failure becomes [AlarmFeed.Disconnected], then the feed reconnects after a backoff
 * that starts at 2 s, doubles up to 60 s and resets once the stream opens. A rejected login
 * ends the feed.
 */
public fun hikvisionAlarms(credentials: DeviceCredentials): Flow<AlarmFeed> = channelFlow {
    // Shared with the collector, which sets it back to 2 s whenever the stream opens.
    val backoff = Ref.DoubleRef().apply { element = 2.0 }
    while (isActive) {
        val client = ISAPIClient(credentials.host, credentials.port, credentials.user, credentials.password)
        val latch = HikvisionAlertLatch()
        val gate = PlatformLock()

        // Expires alarms that went quiet between stream events. The collector and the sweep
        // touch the latch concurrently, so every access goes through the gate.
        val sweep = launch { AlarmSweeper(gate, this@channelFlow, latch).sweep(this) }

        var terminal = false
        try {
            val time = client.get("/ISAPI/System/time")
            // This falls back to the local clock's offset when localTime is missing or
            // unparseable.
            val utcOffset = time.text("localTime")?.let { HikvisionTime.utcOffset(it) }
                ?: PlatformClock.utcOffset()
            gate.withLock { latch.utcOffset = utcOffset }

            // The "open" tree reports the subscription; every other tree is an alert.
            client.alerts().collect(HikvisionAlarmCollector(this@channelFlow, backoff, gate, latch))

            send(AlarmFeed.Disconnected("Connection closed"))
        } catch (cancellation: CancellationException) {
            // Cancellation must propagate rather than become Disconnected and trigger a reconnect.
            throw cancellation
        } catch (failure: Exception) {
            // Only a rejected login ends the feed; every other failure is retried after the
            // backoff.
            terminal = failure is ISAPIError.Unauthorized
            send(AlarmFeed.Disconnected(failure.message ?: "$failure"))
        } finally {
            // The sweep stops before the final expiry so the two never emit the same alarms.
            sweep.cancel()
            val pending = gate.withLock { latch.expire(all = true) }
            // Sending on a cancelled channel would throw, so pending alarms are dropped once the
            // collector is gone.
            if (isActive) {
                for (alarm in pending) send(AlarmFeed.Alarm(alarm))
            }

            // This runs even when cancellation reaches the finally block, so the client is always
            // closed.
            withContext(NonCancellable) { HikvisionAlarmsCloser(client)(this) }
        }

        if (terminal) return@channelFlow
        delay(backoff.element.seconds)
        // Waits run 2, 4, 8, 16, 32, then 60 s, after clean closes as well as failures.
        backoff.element = minOf(backoff.element * 2.0, 60.0)
    }
}

/** The device's event triggers that react to motion. */
public suspend fun HikvisionDevice.motionTriggers(): List<HikvisionTrigger> {
    return HikvisionTrigger.parse(isapi().get("/ISAPI/Event/triggers")).filter { it.isMotion }
}

/** The raw XML of one event trigger. */
public suspend fun HikvisionDevice.triggerXML(trigger: String): String {
    return isapi().text("/ISAPI/Event/triggers/$trigger")
}

/** Idempotent: re-enrolling an already-reporting trigger writes nothing. */
@Throws(ISAPIError.BadResponse::class)
public suspend fun HikvisionDevice.reportAlerts(trigger: String) {
    val path = "/ISAPI/Event/triggers/$trigger"
    val myISAPI = isapi()
    val current = myISAPI.text(path)
    val currentParsed = XMLTree.parse(current)?.let { HikvisionTrigger.parse(it).firstOrNull() }
        ?: throw ISAPIError.BadResponse(path)

    if (currentParsed.reportsAlerts) return

    val updated = HikvisionTrigger.addingCenter(current) ?: throw ISAPIError.BadResponse(path)
    writeTrigger(trigger, updated)
}

/**
 * Writes [xml] to the trigger and checks the device's answer; a missing statusCode counts
 * as success.
 *
 * @throws ISAPIError.BadResponse when the statusCode is neither 1 nor 7.
 */
@Throws(ISAPIError.BadResponse::class)
public suspend fun HikvisionDevice.writeTrigger(trigger: String, xml: String) {
    val path = "/ISAPI/Event/triggers/$trigger"
    val myISAPI = isapi()
    val response = myISAPI.put(path, xml)
    if ((response.text("statusCode") ?: "1") !in listOf("1", "7")) throw ISAPIError.BadResponse(path)
}
