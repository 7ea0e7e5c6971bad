package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.ISAPIStandIn
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Hikvision alert stream as an alarm feed: the subscription first, then alarms opening and closing. */
class HikvisionAlarmsTest {
    private fun ISAPIStandIn.credentials(password: String = "admin12345") =
        DeviceCredentials("127.0.0.1", port, 8554, "admin", password)

    @Test
    fun alertStreamReportsTheSubscriptionThenItsAlarms() = runBlocking {
        ISAPIStandIn(rtspPort = 8554, recorder = true).use { isapi ->
            val feed = Channel<AlarmFeed>(Channel.UNLIMITED)
            val job = launch { hikvisionAlarms(isapi.credentials()).collect { feed.send(it) } }
            try {
                withTimeout(20.seconds) {
                    assertEquals(AlarmFeed.Subscribed, feed.receive())
                    assertEquals(1, isapi.pushAlert("VMD", 2))
                    val began = (feed.receive() as AlarmFeed.Alarm).alarm
                    assertEquals(2, began.channel)
                    assertEquals(DeviceAlarm.Kind.Motion, began.kind)
                    assertTrue(began.started)
                    isapi.pushAlert("VMD", 2, active = false)
                    val ended = (feed.receive() as AlarmFeed.Alarm).alarm
                    assertEquals(2, ended.channel)
                    assertFalse(ended.started)
                }
            } finally {
                job.cancel()
            }
        }
    }

    @Test
    fun refusedLoginEndsTheFeed() = runBlocking {
        ISAPIStandIn(rtspPort = 8554, recorder = true).use { isapi ->
            val items = withTimeout(20.seconds) { hikvisionAlarms(isapi.credentials("wrong")).toList() }
            assertEquals(1, items.size)
            assertTrue(items.single() is AlarmFeed.Disconnected)
        }
    }
}
