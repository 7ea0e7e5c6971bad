/*
 * Tests device settings, user accounts and restart against a local DVRIPDevice with an admin
 * login. storeWith builds the DeviceStore with a ConfigBackups the test can swap out, so backups
 * can be read back or made to fail. Some tests drive SettingsModel and UsersModel directly in
 * runBlocking; others compose SettingsScreen and tap through its sections, waiting for text to
 * appear. The settings flow runs in order: start, find a block, load it, set a field, then apply,
 * which saves a backup before writing to the device.
 */
package com.melvinor.watchpost.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.melvinor.watchpost.core.ConfigSnapshot
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.JSONValue
import com.melvinor.watchpost.core.SettingsDialect
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.core.XiongmaiBlock
import com.melvinor.watchpost.stubs.DVRIPDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Device settings, users and restart, through the real store against the DVRIP stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeviceSettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** A store holding [device] as a Xiongmai recorder signed in as admin; returns the store and the device's id. */
    private fun storeWith(device: DVRIPDevice, backups: ConfigBackups = MemoryBackups()): Pair<DeviceStore, String> {
        // The backups store passed in is the one the settings model writes to on apply, so a test
        // can list it afterwards or make its save throw.
        val store = DeviceStore(MemoryStorage(), backups = backups)
        val record = DeviceRecord(name = "Yard", vendor = Vendor.Xiongmai, host = "127.0.0.1", port = device.port, user = "admin")
        store.add(record, "secret")
        return store to record.id
    }

    /**
     * Composes the full settings screen for device id with LocalStore set, ready for the
     * tap-through tests.
     */
    private fun show(store: DeviceStore, id: String) = compose.setContent {
        CompositionLocalProvider(LocalStore provides store) {
            SettingsScreen(id, onBack = {})
        }
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps [text] once it shows. */
    private fun tapWhenShown(text: String) {
        waitFor(text)
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    @Test
    fun writtenSettingReadsBackChangedAfterABackup() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "secret")).use { device ->
            val backups = MemoryBackups()
            val (store, id) = storeWith(device, backups)
            val model = SettingsModel(id, store)
            // start has to run before block() can find "General.Location", and load fills the
            // block's values before set and apply.
            model.start()
            val block = model.block("General.Location")!!
            model.load(block)

            model.set(block.name, key("DateFormat"), JSONValue.Text("DDMMYY"))
            // apply saves a backup of the block's current values first, then writes the change to
            // the device.
            model.apply(block)

            assertEquals(SettingsModel.Outcome.Saved, model.outcomes[block.name])
            // A successful write clears the block's dirty state, and the binding reads back the
            // new value.
            assertFalse(model.isDirty(block.name))
            assertEquals("DDMMYY", model.binding(block.name, key("DateFormat"))?.string)
            assertTrue(device.configText("General.Location")!!.contains("DDMMYY"))
            val backup = backups.list(id, ConfigSnapshot.backupFolder(block.name)).single()
            // The single backup holds the value from before the write, so a restore would bring
            // back YYMMDD.
            assertEquals("YYMMDD", backups.load(id, backup)?.get("DateFormat")?.string)
        }
    }

    @Test
    fun failedBackupWritesNothing() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "secret")).use { device ->
            val full = object : ConfigBackups by MemoryBackups() {
                override fun save(device: String, folder: String, value: JSONValue, date: Long): ConfigBackups.Entry =
                    throw java.io.IOException("disk full")
            }
            val (store, id) = storeWith(device, full)
            val model = SettingsModel(id, store)
            model.start()
            val block = model.block("General.Location")!!
            model.load(block)

            model.set(block.name, key("DateFormat"), JSONValue.Text("DDMMYY"))
            model.apply(block)

            // The failed backup stops the whole apply: the outcome is Failed, the edit stays dirty
            // and the device text is unchanged.
            assertTrue(model.outcomes[block.name] is SettingsModel.Outcome.Failed)
            assertTrue(model.isDirty(block.name))
            assertFalse(device.configText("General.Location")!!.contains("DDMMYY"))
        }
    }

    @Test
    fun addedUserShowsInTheList() {
        DVRIPDevice(users = mapOf("admin" to "secret")).use { device ->
            val (store, id) = storeWith(device)
            show(store, id)
            tapWhenShown(S.sectionUsers)
            tapWhenShown(S.userAdd)
            waitFor(S.save)

            // The editor's fields in order: name, note, password, repeated password.
            val fields = compose.onAllNodes(hasSetTextAction())
            // Field 1, the note, is left empty; only the name and both password fields are filled.
            fields[0].performTextInput("guard")
            fields[2].performTextInput("pw1")
            fields[3].performTextInput("pw1")
            // Save may sit below the fields, so it is scrolled into view before the tap.
            compose.onNode(hasText(S.save) and hasClickAction()).performScrollTo().performClick()
            // The editor closes once the device has taken the new account, and the list shows it.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText(S.save)).fetchSemanticsNodes().isEmpty() }
            // The new account's name now appears in the users list.
            compose.onNode(hasText("guard")).assertExists()
        }
    }

    @Test
    fun refusedDeleteKeepsTheListAndSaysWhy() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "secret", "guard" to "pw")).use { device ->
            val (store, id) = storeWith(device)
            val model = SettingsModel(id, store)
            model.start()
            // UsersModel works through the started settings model, and reload fills accounts
            // before the delete is tried.
            val users = UsersModel(model, store)
            users.reload()

            // The device refuses to delete the account the app signs in with.
            deleteUserAction(users, users.accounts!!.user("admin")!!)

            assertNotNull(users.error)
            // Both accounts are still listed, in the same order, after the refusal.
            assertEquals(listOf("admin", "guard"), users.accounts!!.users.map { it.name })
            // A refused command leaves the model free for the next one.
            assertFalse(users.busy)
        }
    }

    @Test
    fun restartFromMaintenanceReachesTheDevice() {
        DVRIPDevice(users = mapOf("admin" to "secret")).use { device ->
            val (store, id) = storeWith(device)
            show(store, id)
            tapWhenShown(S.sectionMaintenance)
            tapWhenShown(S.restartDevice)
            // This tap confirms the restart in the prompt that the previous tap opened.
            compose.onNode(hasText(S.restart) and hasClickAction()).performClick()
            waitFor(S.restartSent)

            // Exactly one reboot reached the device.
            assertEquals(1, device.rebootCount)
        }
    }

    @Test
    fun advancedEditorListsTheBlocksUnderTheirGroups() {
        DVRIPDevice(users = mapOf("admin" to "secret")).use { device ->
            val (store, id) = storeWith(device)
            show(store, id)
            tapWhenShown(S.sectionAdvanced)
            // The group "Recording" and its block "Record" sit in one list.
            val header = hasText(XiongmaiBlock.Group.Record.title.uppercase())
            // The advanced list can be longer than the screen, so it is scrolled until the group
            // header is shown.
            compose.onNode(hasScrollAction()).performScrollToNode(header)
            val block = compose.onNode(hasText(S.blockTitle("Recording and schedule"))).fetchSemanticsNode()
            // Compared in root coordinates: the header's top must lie above the block title's top
            // in the same list.
            assertTrue(compose.onNode(header).fetchSemanticsNode().boundsInRoot.top < block.boundsInRoot.top)
        }
    }

    @Test
    fun fieldsShowTheirCatalogTitles() {
        // display turns a raw value into its catalog title, or into S.valueOn for a switch set to
        // 1.
        assertEquals("24-hour", FieldFormat.display(JSONValue.Text("24"), key("TimeFormat")))
        assertEquals(S.valueOn, FieldFormat.display(JSONValue.Number(1), key("BLCMode")))
        // An empty text is shown as «» rather than as nothing.
        assertEquals("«»", SettingsFields.display(SettingsDialect.Xiongmai, JSONValue.Text(""), key("Name")))
        assertTrue(SettingsFields.isReadOnly(SettingsDialect.Xiongmai, key("MAC")))
        // Whether a key is risky depends on its block as well: the test expects TCPPort under
        // NetWork.NetCommon to count as risky, and DateFormat under General.Location not.
        assertTrue(SettingsFields.isRisky(SettingsDialect.Xiongmai, key("TCPPort"), "NetWork.NetCommon"))
        assertFalse(SettingsFields.isRisky(SettingsDialect.Xiongmai, key("DateFormat"), "General.Location"))
        // Eight hex digits are an address only under an address key: a disk size stays a number.
        assertEquals("1000000", FieldFormat.display(JSONValue.Text("0x000F4240"), key("TotalSpace")))
        // The same eight-digit hex form under GateWay is shown as a dotted address.
        assertEquals("192.168.1.1", FieldFormat.display(JSONValue.Text("0x0101A8C0"), key("GateWay")))
    }
}
