/*
 * Exercises batch add three ways: pasting a clipboard table through the composed BatchAddScreen,
 * opening the batch page from AddDeviceScreen while the license center refuses, and driving
 * BatchAddModel directly against two DVRIPDevices. The UI tests provide a DeviceStore on
 * MemoryStorage through LocalStore and read the devices it ends up holding. The model test calls
 * the suspend functions test and addAll inside runBlocking and then checks per-row outcomes in
 * model.checks.
 */
package com.melvinor.watchpost.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.melvinor.watchpost.core.BatchAccess
import com.melvinor.watchpost.core.BatchRow
import com.melvinor.watchpost.core.DistributionChannel
import com.melvinor.watchpost.core.LicenseFeature
import com.melvinor.watchpost.core.PlanAccess
import com.melvinor.watchpost.stubs.DVRIPDevice
import com.melvinor.watchpost.stubs.LicenseCenterStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Batch add, which sits behind the Tools licence: these tests start on the batch page itself or on its model. */
@RunWith(RobolectricTestRunner::class)
class BatchAddScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun pastedTableOfThreeRowsIsAdded() {
        val store = DeviceStore(MemoryStorage())
        // Three lines, each a name and a host separated by a tab; the test expects each line to
        // become one row in the same order.
        val host = object : AppHost {
            override fun clipboardText() = "Gate\t127.0.0.11\nYard\t127.0.0.12\nDoor\t127.0.0.13"
        }
        var done = false
        compose.setContent {
            CompositionLocalProvider(LocalStore provides store, LocalHost provides host) {
                BatchAddScreen(onBack = {}, onDone = { done = true })
            }
        }
        // The paste button can sit below the visible area, so it is scrolled into view before the
        // tap.
        compose.onNode(hasText(S.batchPasteImport) and hasClickAction()).performScrollTo().performClick()
        // The confirm button's label carries the parsed row count, so finding pasteRows(3) also
        // checks that all three lines were read.
        compose.onNode(hasText(S.pasteRows(3)) and hasClickAction()).performClick()
        compose.onNode(hasText(S.batchAddCount(3)) and hasClickAction()).performClick()
        // onDone flips the flag only when the add finishes, so the store assertions run after the
        // devices are in.
        compose.waitUntil(5_000) { done }

        assertEquals(listOf("Gate", "Yard", "Door"), store.devices.map { it.name })
        assertEquals(listOf("127.0.0.11", "127.0.0.12", "127.0.0.13"), store.devices.map { it.host })
    }

    @Test
    fun severalRowsStayLockedBehindTheRefusingCenter() {
        // The center is closed by use, even when an assertion fails.
        LicenseCenterStandIn().use { center ->
            val setup = PlanAccess.setup(
                DistributionChannel.Direct, "https://license.center.example", release = false,
                debugServer = center.url, debugRoots = PlanAccess.testRoots,
            )
            // Both the account and the center address are given, so tapping the batch entry asks
            // this center for the Tools licence.
            val store = DeviceStore(MemoryStorage(), account = MemoryAccount(), centerServer = center.url, licenseSetup = setup)
            compose.setContent {
                CompositionLocalProvider(LocalStore provides store) {
                    AddDeviceScreen(onClose = {})
                }
            }
            compose.onNode(hasText(S.addSeveral) and hasClickAction()).performClick()
            // Lets the licence check finish and recomposition settle before the sheet and the page
            // are checked.
            compose.waitForIdle()

            assertEquals(LicenseSheet.Locked(LicenseFeature.Tools), store.license.sheet)
            // The batch page's title must never appear while the licence sheet is up.
            assertTrue(compose.onAllNodes(hasText(S.batchAddTitle)).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun refusedPasswordSkipsLaterRowsWithTheSameLogin() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "secret")).use { first ->
            DVRIPDevice(users = mapOf("admin" to "secret"), channelCount = 2).use { second ->
                val store = DeviceStore(MemoryStorage())
                val model = BatchAddModel()
                // Rows one and two take these defaults and so sign in with the wrong password; row
                // three overrides it with the right one.
                model.changeDefaults(model.defaults.copy(user = "admin", password = "wrong"))
                model.paste(listOf(
                    BatchRow(name = "Gate", host = "127.0.0.1", access = BatchAccess(port = first.port)),
                    // Never tried: the same vendor and login were refused on row 1.
                    BatchRow(name = "Yard", host = "127.0.0.2", access = BatchAccess(port = first.port)),
                    BatchRow(name = "Door", host = "127.0.0.1", access = BatchAccess(port = second.port), password = "secret"),
                ))
                // The ids are read before the test and add run, because after addAll the rows list
                // holds only one blank row.
                val (gate, yard, door) = model.rows.map { it.id }

                // Rows are checked in order, so the refusal on the first row is known before the
                // second row's turn.
                model.test(store)

                assertEquals(BatchCheck.Refused, model.checks[gate])
                assertEquals(BatchCheck.Skipped(1), model.checks[yard])
                assertTrue(model.checks[door] is BatchCheck.Answers)
                // refusedRow holds 1, the same number the second row's Skipped result refers to.
                assertEquals(1, model.refusedRow)

                // addAll returns 3: every row is added, including the refused and the skipped
                // ones, only without device details.
                assertEquals(3, model.addAll(store))
                val added = store.devices.associateBy { it.name }
                // Only the row that answered is added with what its test read.
                assertNull(added.getValue("Gate").info)
                assertNotNull(added.getValue("Door").info)
                // Door answered with the second device's two channels, and those are what it is
                // stored with.
                assertEquals(2, added.getValue("Door").channels.size)
                // After adding, the model is left with a single empty row ready for new input.
                assertTrue(model.rows.single().isBlank)
            }
        }
    }
}
