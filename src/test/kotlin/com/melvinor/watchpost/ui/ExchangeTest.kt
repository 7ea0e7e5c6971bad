/*
 * Covers two ways devices move between stores. A sealed file from exportFile is opened by a fresh
 * store with its password, planned against that store's state and applied; a wrong password must
 * raise ExchangeError.WrongPassword. An export too large for one code is sealed into a
 * QRShow.Series, and each frame is drawn to a grayscale bitmap by frameOf, decoded by CodeFrames
 * and passed to an ExchangeQRSeries.Receiver until it reports Complete. runBlocking lets the
 * suspending calls run directly in the tests.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.ExchangeError
import com.melvinor.watchpost.core.ExchangeQR
import com.melvinor.watchpost.core.ExchangeQRSeries
import com.melvinor.watchpost.core.RegistryState
import com.melvinor.watchpost.core.Vendor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Exchange behind the Tools gate: a sealed file back into a fresh store, and a QR series read frame by frame. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExchangeTest {
    private fun recorder(name: String, host: String) = DeviceRecord(
        name = name, vendor = Vendor.Xiongmai, host = host, port = 34567, user = "admin",
        channels = listOf(ChannelInfo(1, "Gate", ChannelInfo.Status.Online)),
    )

    @Test
    fun sealedFileImportsIntoAFreshStoreAndAWrongPasswordIsRefused() = runBlocking {
        val source = DeviceStore(MemoryStorage())
        source.add(recorder("Yard NVR", "127.0.0.1"), "secret")
        // The export covers source.ordered and is sealed with "correct horse"; the test keeps the
        // other arguments fixed.
        val file = source.exportFile(
            source.ordered, true, emptySet(), "correct horse", "Test phone", true, true, true, null,
        )

        val fresh = DeviceStore(MemoryStorage())
        // exceptionOrNull is null when nothing is thrown, and the is check is then false, so
        // opening without an error fails the test too.
        assertTrue(runCatching { fresh.openExport(file, "wrong horse") }.exceptionOrNull() is ExchangeError.WrongPassword)
        val export = fresh.openExport(file, "correct horse")
        // plan works out how the export fits the fresh store's state, and applyImport carries that
        // plan out.
        fresh.applyImport(fresh.state.plan(export))
        val landed = fresh.ordered.single()
        assertEquals("Yard NVR" to "127.0.0.1", landed.name to landed.host)
        // The password travels inside the sealed file and is readable again through credentials.
        assertEquals("secret", fresh.credentials(landed).password)
    }

    /** The luminance of [matrix] drawn 3 pixels a module with a 4-module light border, as a camera would see it. */
    private fun frameOf(matrix: QRMatrix): Triple<ByteArray, Int, Int> {
        val scale = 3
        // A 4-module border on each side adds 8 modules; a 21-module matrix gives (21 + 8) * 3 =
        // 87 pixels a side.
        val side = (matrix.size + 8) * scale
        // 0xFF is full brightness, so the image starts all light and only dark modules are
        // painted.
        val pixels = ByteArray(side * side) { 0xFF.toByte() }
        for (y in 0 until matrix.size) for (x in 0 until matrix.size) {
            if (!matrix.dark(x, y)) continue
            for (dy in 0 until scale) for (dx in 0 until scale) {
                // Row-major index: module (x, y) fills a 3 by 3 block starting at pixel row (y +
                // 4) * 3 and column (x + 4) * 3, the 4 being the border.
                pixels[((y + 4) * scale + dy) * side + (x + 4) * scale + dx] = 0
            }
        }
        return Triple(pixels, side, side)
    }

    @Test
    fun qrSeriesSentFrameByFrameIsReceivedWhole() = runBlocking {
        // Hosts and names that don't compress, so the export needs a series of codes.
        val random = java.util.Random(7)
        // Eighty random hex names and 10.x.x.x hosts; seed 7 makes them the same on every run.
        val devices = (1..80).map { recorder("Camera %08x".format(random.nextInt()), "10.%d.%d.%d".format(random.nextInt(256), random.nextInt(256), random.nextInt(256))) }
        // Passwords, snapshots and layout are left out; whole is true.
        val export = RegistryState(devices = devices).export(devices, "Test phone", passwords = false, snapshots = null, layout = false, whole = true)
        val show = sealQr(export, "correct horse")
        // Checked first so the cast below cannot throw for another kind of show.
        assertTrue(show is QRShow.Series)
        val sender = (show as QRShow.Series).sender

        val receiver = ExchangeQRSeries.Receiver()
        var code: String? = null
        var frame = 0
        // Stops once a code is assembled or after blockCount * 4 frames, for example 40 frames for
        // a 10-block series, so a series that never completes fails at code!! rather than looping
        // forever.
        while (code == null && frame < sender.blockCount * 4) {
            // QRCoder.matrix may return null; the !! turns that into a failure here.
            val (pixels, width, height) = frameOf(QRCoder.matrix(sender.frame(frame++))!!)
            // Like a camera, the scanner may miss a frame; the series goes on past it.
            val text = CodeFrames.decode(pixels, width, height) ?: continue
            (receiver.add(text) as? ExchangeQRSeries.Update.Complete)?.let { code = it.code }
        }
        // The assembled code opens with the same password, and devices must come back in the same
        // order.
        val opened = ExchangeQR.open(code!!, "correct horse")
        assertEquals(devices.map { it.name to it.host }, opened.devices.map { it.name to it.host })
    }
}
