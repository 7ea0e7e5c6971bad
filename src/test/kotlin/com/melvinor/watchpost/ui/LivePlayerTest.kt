/*
 * Drives LivePlayer against a local socket that accepts each connection and closes it at once, so
 * every session fails. An accept thread stamps each connection, and the test checks the pauses
 * between the first three. It then cancels the player and expects it back at Idle.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.delay
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The player's reconnect rule, against a camera address that takes connections and drops them at once. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LivePlayerTest {
    @Test
    fun failedSessionsAreRetriedWithGrowingPauses() = runBlocking {
        // "localhost" keeps this host's connection budget apart from the 127.0.0.1 stand-ins of other tests.
        val server = ServerSocket(0, 50, InetAddress.getByName("localhost"))
        // The accept thread fills this list while the test coroutine polls it, which is why it is
        // synchronized; each entry is a System.nanoTime stamp.
        val accepted = Collections.synchronizedList(ArrayList<Long>())
        thread(isDaemon = true) {
            while (true) {
                // Closing the server in the finally block makes accept throw, which ends this loop
                // and the thread.
                val s = try { server.accept() } catch (_: Exception) { break }
                accepted += System.nanoTime()
                s.close()
            }
        }
        val player = LivePlayer()
        val run = launch(Dispatchers.Default) { player.run(LiveSource(rtspURL = "rtsp://localhost:${server.localPort}/live", countStalls = false)) }
        try {
            withTimeout(30_000) { while (accepted.size < 3) delay(20) }
            assertTrue(player.state is LivePlayer.State.Failed || player.state == LivePlayer.State.Connecting)
            val gaps = accepted.zipWithNext { a, b -> (b - a) / 1e9 }
            // Gaps are in seconds: 1.0 then 2.0 passes, while 1.0 then 1.4 fails, because 1.4 is
            // not above 1.5.
            assertTrue("$gaps", gaps[0] >= 0.9 && gaps[1] > gaps[0] * 1.5)
        } finally {
            run.cancel()
            server.close()
        }
        run.join()
        assertTrue(player.state == LivePlayer.State.Idle)
    }
}
