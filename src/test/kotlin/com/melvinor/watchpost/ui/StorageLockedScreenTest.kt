/*
 * Builds a registry sealed by one VaultStorage, then opens the same in-memory disk through a
 * second VaultStorage whose key store is empty, which leaves the DeviceStore locked. One test
 * unlocks it from StorageLockedScreen, first with bad text and then with the first vault's
 * recovery key. The other starts over, which puts the sealed file aside and yields an empty
 * registry with a new recovery key.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.core.VaultDisk
import com.melvinor.watchpost.core.VaultKey
import com.melvinor.watchpost.core.VaultKeyStore
import com.melvinor.watchpost.core.VaultStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The vault's file, kept in memory; [asides] lists what was moved out of the way. */
internal class MemoryVaultDisk : VaultDisk {
    /**
     * Null until the first write, and null again after putAside.
     */
    var bytes: ByteArray? = null
    val asides = mutableListOf<String>()
    override fun write(bytes: ByteArray) { this.bytes = bytes }
    override fun read() = bytes
    /**
     * Records the label and drops the bytes, so the next read returns null.
     */
    override fun putAside(label: String) { asides += label; bytes = null }
}

/** A key store that holds one key in memory; an empty one reports the key missing. */
internal class MemoryVaultKeys : VaultKeyStore {
    var key: VaultKey? = null
    /**
     * The second value is true exactly when no key is held.
     */
    override fun load() = VaultKeyStore.Loaded(key, key == null)
    override fun save(key: VaultKey): Boolean { this.key = key; return true }
}

/** The locked storage screen: a registry sealed with a key this start no longer has. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorageLockedScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Both vaults in lockedStore share this disk; JUnit makes a fresh test instance, and so a
     * fresh disk, for each test.
     */
    private val disk = MemoryVaultDisk()
    private val record = DeviceRecord(name = "Gate", vendor = Vendor.Xiongmai, host = "127.0.0.9", port = 34567, user = "admin")

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** A store over a vault that holds [record], sealed with a key the next start no longer has. */
    private fun lockedStore(): Pair<DeviceStore, String> {
        val first = VaultStorage(disk, MemoryVaultKeys())
        DeviceStore(SealedStorage(first)).add(record, "secret")
        // The first store's write reaches the disk later, so the second store must not be built
        // before the sealed bytes exist.
        compose.waitUntil(5_000) { disk.bytes != null }
        val recovery = first.recoveryKey!!
        // A fresh MemoryVaultKeys holds no key, so this store cannot open the sealed bytes and
        // starts locked.
        return DeviceStore(SealedStorage(VaultStorage(disk, MemoryVaultKeys()))) to recovery
    }

    @Test
    fun lockedStorageOpensOnlyWithItsRecoveryKey() {
        val (store, recovery) = lockedStore()
        assertTrue(store.storageLocked)
        assertTrue(store.devices.isEmpty())
        compose.setContent {
            CompositionLocalProvider(LocalStore provides store) { StorageLockedScreen() }
        }
        val field = compose.onNode(hasSetTextAction())

        // Text that is not a recovery key shows the error message and leaves the store locked.
        field.performTextReplacement("not a key")
        tap(S.unlock)
        compose.waitUntil(5_000) { shown(S.notARecoveryKey) }
        assertTrue(store.storageLocked)

        field.performTextReplacement(recovery)
        tap(S.unlock)
        compose.waitUntil(5_000) { !store.storageLocked }
        // Unlocking restores the registry the first store sealed, with the one record it held.
        assertEquals(listOf(record.id), store.devices.map { it.id })
    }

    @Test
    fun startingOverKeepsTheLockedFileAsideAndOpensAnEmptyRegistry() {
        val (store, _) = lockedStore()
        compose.setContent {
            CompositionLocalProvider(LocalStore provides store) { StorageLockedScreen() }
        }
        tap(S.startOverEllipsis)
        tap(S.startOver)
        compose.waitUntil(5_000) { !store.storageLocked }

        assertEquals(1, disk.asides.size)
        // The sealed file is kept under a label beginning with locked- rather than dropped, and
        // the new registry gets a recovery key of its own.
        assertTrue(disk.asides.single().startsWith("locked-"))
        assertTrue(store.devices.isEmpty())
        assertNotNull(store.recoveryKey)
    }
}
