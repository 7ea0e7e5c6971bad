/*
 * Checks DeviceStore against a MemoryStorage that a second store can reopen: a device saved and
 * read back, a refresh against a port with no listener, and a channel hidden from the grid. Saves
 * are only waited for by idling the Robolectric main looper, so every check that reads storage
 * back goes through awaitMain rather than assuming the write landed when a call returned. Each
 * test builds its device with recorder, which gives two online channels numbered 1 and 2.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import android.os.Looper
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.Vendor
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The store's rules that the device jobs rest on, through the real store on memory storage. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceStoreTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from empty storage and sees
     * no other test's saves.
     */
    private val storage = MemoryStorage()

    /** Runs the main looper until [done] holds, or fails after [seconds]. */
    private fun awaitMain(seconds: Int = 20, done: () -> Boolean) {
        // The deadline comes from the wall clock, not the looper's clock; with the default 20 it
        // is now plus 20000 ms.
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            // check throws IllegalStateException with "timed out", so a condition that never holds
            // fails the test instead of hanging it.
            check(System.currentTimeMillis() < until) { "timed out" }
            // Runs whatever is posted to the main looper; the short sleep after it gives
            // background work time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The port parameter lets the refresh test point the record at a closed port while the other
     * tests keep the default.
     */
    private fun recorder(port: Int = 34567) = DeviceRecord(
        name = "Yard NVR", vendor = Vendor.Xiongmai, host = "127.0.0.1", port = port, user = "admin",
        channels = listOf(
            ChannelInfo(1, "Gate", ChannelInfo.Status.Online),
            ChannelInfo(2, "Yard", ChannelInfo.Status.Online),
        ),
    )

    @Test
    fun addedDeviceIsSavedAndReadBackByANewStore() {
        val record = recorder()
        DeviceStore(storage).add(record, "secret")
        // The wait ensures the save has reached storage before a second store reads it.
        awaitMain { storage.read() != null }

        val reopened = DeviceStore(storage)
        // The !! fails at once if the reopened store did not restore a device with this id.
        val restored = reopened.device(record.id)!!
        assertEquals(listOf(record.id), reopened.devices.map { it.id })
        assertEquals(record.name to record.host, restored.name to restored.host)
        assertEquals(record.channels.map { it.number }, restored.channels.map { it.number })
        // The password comes back through credentials, not from the record itself.
        assertEquals("secret", reopened.credentials(restored).password)
    }

    @Test
    fun refreshMarksDeviceFailedWhenNothingAnswers() {
        // A loopback port that was just free, so nothing listens on it.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val store = DeviceStore(storage)
        val record = recorder(closed)
        store.add(record, "secret")

        // The wait ends once the entry leaves Checking, so the state read next is the refresh's
        // result.
        store.refresh(record.id)
        awaitMain { store.reachability[record.id] !is DeviceReachability.Checking }

        val verdict = store.reachability[record.id]
        // The state is the assertion message, so a failure shows what the store ended in.
        assertTrue("$verdict", verdict is DeviceReachability.Failed)
        assertTrue((verdict as DeviceReachability.Failed).message.isNotBlank())
        // After the failure the store is no longer refreshing, and the failure is not reported as
        // a local-network denial.
        assertFalse(store.refreshing)
        assertFalse(store.localNetworkDenied)
    }

    @Test
    fun hiddenChannelStaysOutOfTheGrid() {
        val store = DeviceStore(storage)
        val record = recorder()
        store.add(record, "secret")
        val gate = ChannelRef(record.id, 1)
        val yard = ChannelRef(record.id, 2)
        // Channels are listed in the device's channel order, gate first.
        assertEquals(listOf(gate, yard), store.allChannels)

        store.setInGrid(gate, false)
        assertEquals(listOf(yard), store.allChannels)
        assertFalse(store.isInGrid(gate))
        assertEquals(1, store.hiddenCount)

        // The choice is kept: a store opened on the same storage still leaves the channel out.
        awaitMain { DeviceStore(storage).allChannels == listOf(yard) }
        // Showing all again puts the hidden channel back in its place before yard.
        store.setAllInGrid(true)
        assertEquals(listOf(gate, yard), store.allChannels)
    }
}
