package com.melvinor.watchpost

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.melvinor.watchpost.stubs.DVRIPDevice
import com.melvinor.watchpost.ui.S
import com.melvinor.watchpost.ui.planAndLicenseOpen
import com.melvinor.watchpost.ui.updateAuto
import com.melvinor.watchpost.ui.updateCheckNow
import com.melvinor.watchpost.ui.updateFailed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startOpensOnCamerasShowsTheChannelOfADeviceAddedThroughTheFormAndChecksForUpdates() {
        DVRIPDevice(users = mapOf("admin" to "gate-42")).use { device ->
            AppStart(compose).use { app ->
                app.launch()
                compose.onNode(hasText(S.cameras) and isSelectable()).assertIsSelected()
                app.waitFor(S.noDevices)

                app.addDevice("127.0.0.1", device.port, "admin", "gate-42")

                app.waitFor("Camera 1")
                // Exactly one device is stored, on the loopback host typed into the form.
                assertEquals(listOf("127.0.0.1"), app.store.devices.map { it.host })

                // The app reads its release from the manifest, so its update check runs; the fixed feed is out of reach.
                assertTrue(app.store.updates.available)
                app.tab(S.devices)
                app.tapIcon(S.more)
                app.tap(S.planAndLicenseOpen)
                app.waitFor(S.updateAuto)
                // A tap while the background check still runs is ignored, as written; the user taps again.
                app.waitUntil(40) { app.store.updates.card != null || false.also { app.tap(S.updateCheckNow) } }
                app.waitFor(S.updateFailed)
            }
        }
    }
}
