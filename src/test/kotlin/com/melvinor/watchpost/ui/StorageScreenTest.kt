/*
 * Shows StorageScreen or AppLockScreen over an Owner host that answers confirmOwner with a fixed
 * yes or no and records each reason it was asked for. With a yes, showing the recovery key and
 * resetting both go through the owner, and the reset empties the registry and disables itself.
 * With a no, the key is not shown and the registry is kept. The last test drops a hanging unlock
 * prompt with its screen and checks that a later prompt still unlocks.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.core.VaultStorage
import kotlinx.coroutines.awaitCancellation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The storage screen over a real vault whose file and key live in memory. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorageScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** Asks the owner as a phone with a screen lock would, answering [yes]; while [hang], the prompt stays open. */
    private class Owner(var yes: Boolean) : AppHost {
        // Holds the reasons in the order confirmOwner was called.
        val asked = mutableListOf<String>()
        var hang = false
        override val canAskOwner get() = true
        override suspend fun confirmOwner(reason: String): Boolean {
            asked += reason
            // Suspends until the caller's coroutine is cancelled, which throws
            // CancellationException instead of returning.
            if (hang) awaitCancellation()
            return yes
        }
    }

    private val disk = MemoryVaultDisk()
    private val record = DeviceRecord(name = "Gate", vendor = Vendor.Xiongmai, host = "127.0.0.9", port = 34567, user = "admin")

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Taps a row of the screen, which may lie below the fold. */
    private fun tapRow(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun storage(store: DeviceStore, host: AppHost) {
        compose.setContent {
            // The same Owner serves as LocalHost and as the host of the AppLock.
            CompositionLocalProvider(LocalStore provides store, LocalHost provides host, LocalAppLock provides AppLock(host)) {
                StorageScreen(onBack = {}, onExport = {}, onOpenFolder = {})
            }
        }
    }

    @Test
    fun recoveryKeyIsShownAfterTheOwnerConfirmsAndResetEmptiesTheRegistry() {
        val store = DeviceStore(SealedStorage(VaultStorage(disk, MemoryVaultKeys())))
        store.add(record, "secret")
        val owner = Owner(yes = true)
        storage(store, owner)
        // The key the store reports is the exact text waited for once the owner confirms.
        val key = store.recoveryKey!!
        assertTrue(shown(S.encryptedTitle))

        tap(S.show)
        compose.waitUntil(5_000) { shown(key) }
        // The owner was asked exactly once, for the show reason, before the key appeared.
        assertEquals(listOf(S.showRecoveryKeyReason), owner.asked)
        tap(S.done)

        tapRow(S.resetEllipsis)
        tap(S.reset)
        compose.waitUntil(5_000) { store.devices.isEmpty() }
        assertEquals(S.resetReason, owner.asked.last())
        assertFalse(store.canResetStorage)
        // After the reset, canResetStorage is false, and the reset row stays in place but cannot
        // be clicked.
        compose.onNode(hasText(S.resetEllipsis) and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun ownerWhoDeclinesSeesNoKeyAndKeepsTheRegistry() {
        val store = DeviceStore(SealedStorage(VaultStorage(disk, MemoryVaultKeys())))
        store.add(record, "secret")
        storage(store, Owner(yes = false))

        tap(S.show)
        // Nothing should change here, so the test waits for idle instead of polling for a state.
        compose.waitForIdle()
        assertFalse(shown(store.recoveryKey!!))
        tapRow(S.resetEllipsis)
        tap(S.reset)
        compose.waitForIdle()
        assertEquals(listOf(record.id), store.devices.map { it.id })
    }

    @Test
    fun unlockPromptDroppedWithTheLockScreenDoesNotKeepTheAppLocked() {
        val owner = Owner(yes = true).apply { hang = true }
        val lock = AppLock(owner, forceOn = true)
        // A delegated local that shadows the shown helper within this test; flipping it adds or
        // removes AppLockScreen.
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) AppLockScreen(lock) }
        tap(S.unlock)
        compose.waitUntil(5_000) { owner.asked.isNotEmpty() }
        // Removes the screen while confirmOwner is still suspended; the lock must not stay stuck
        // waiting on that prompt.
        shown = false
        compose.waitForIdle()

        owner.hang = false
        shown = true
        tap(S.unlock)
        // A second prompt, answered yes, lifts the cover.
        compose.waitUntil(5_000) { !lock.covered }
    }
}
