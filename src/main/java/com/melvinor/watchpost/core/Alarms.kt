package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Turns a Xiongmai DVRIP endpoint into a stream of [AlarmFeed] events driven by the device's
 *  push channel: subscribe with a guard request, receive unsolicited alarm messages, parse
 *  them into [DeviceAlarm]s, emit them, and unsubscribe when the Flow collector is cancelled.
 *  Dropped connections are reported as [AlarmFeed.Disconnected] and retried with a growing
 *  delay that resets on the next acknowledged guard; retries stop when the Flow is cancelled.
 */
fun xiongmaiAlarms(credentials: DeviceCredentials): Flow<AlarmFeed> =
    channelFlow {
        var delay = 2.0
        while (isActive) {
            // Each attempt gets a fresh client, which the finally block always closes.
            val client = DVRIPClient(credentials.dvrip())
            var subscribed = false
            try {
                client.connect()
                client.login()
                // Clock offset for alarm timestamps. Best-effort: a device refusing TimeZone
                // reads just falls back to zero.
                val timeMin = optional {
                    client.readConfig("System.TimeZone")
                }?.get("timeMin")?.int ?: 0
                val reply = client.request(
                    DVRIPClient.MessageID.GuardAlarm, JSONValue.obj("Name" to "")
                )
                val ret = reply.ret
                if (ret != null && ret == 100) {
                    subscribed = true
                    send(AlarmFeed.Subscribed)
                    delay = 2.0  // an acknowledged guard resets the backoff
                    for (message in client.events) {
                        if (message.messageID != DVRIPClient.MessageID.AlarmInfo.rawValue) {
                            continue  // ignore other unsolicited messages
                        }
                        DeviceAlarm.parse(message.body, timeMin)?.let { send(AlarmFeed.Alarm(it)) }
                    }
                    // This is reached when client.events ends.
                    send(AlarmFeed.Disconnected("Connection closed"))
                } else {
                    // A missing ret is reported as -1. The generic catch turns this into
                    // Disconnected and a retry.
                    throw DVRIPError.Failure(ret ?: -1, "Guard")
                }
            } catch (e: CancellationException) {
                // Rethrown before the generic catch so that cancelling the collector ends the loop
                // instead of being reported as Disconnected and retried.
                throw e
            } catch (e: Exception) {
                send(AlarmFeed.Disconnected(e.message ?: e.toString()))
            } finally {
                // Unguard if subscribed and close the connection, even when cancelled.
                withContext(NonCancellable) {
                    // Unguard is sent only after an acknowledged guard.
                    if (subscribed) {
                        client.bestEffort(
                            DVRIPClient.MessageID.UnguardAlarm, JSONValue.obj("Name" to "")
                        )
                    }
                    client.close()
                }
            }
            delay(delay.seconds)
            // The sleep happens before doubling, so retries wait 2, 4, 8, 16, 32 seconds and then
            // stay at 60.
            delay = (delay * 2).coerceAtMost(60.0)
        }
    }
