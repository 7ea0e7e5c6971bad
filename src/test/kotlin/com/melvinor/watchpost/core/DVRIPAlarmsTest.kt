package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.DVRIPDevice
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

/** DVRIP alarms: after the guard is acknowledged, an alarm the device pushes comes out of the alarm flow. */
class DVRIPAlarmsTest {
    @Test
    fun pushedAlarmShowsInTheAlarmFlow() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "pw"), channelCount = 4).use { dvr ->
            val device = XiongmaiDevice(DeviceCredentials(host = "127.0.0.1", port = dvr.port, user = "admin", password = "pw"))
            val feed = Channel<AlarmFeed>(Channel.UNLIMITED)
            val job = launch { device.alarms().collect { feed.send(it) } }
            try {
                withTimeout(15.seconds) {
                    // Waiting for Subscribed before the push keeps the alarm from being sent
                    // before the client listens.
                    assertEquals(AlarmFeed.Subscribed, feed.receive())
                    assertEquals(1, dvr.pushAlarm(3, "VideoMotion"))
                    val alarm = (feed.receive() as AlarmFeed.Alarm).alarm
                    assertEquals(3, alarm.channel)
                    assertEquals(DeviceAlarm.Kind.Motion, alarm.kind)
                    assertEquals(true, alarm.started)
                }
            } finally {
                // The alarm flow is still collecting, and runBlocking waits for its children, so
                // the job must be cancelled for the test to end.
                job.cancel()
            }
        }
    }
}
