/*
 * Checks two ways into the app from an intent under Robolectric. First, a launch intent whose
 * "watchpost.tab" extra names the inbox opens with that tab selected. Second, a view intent
 * carrying an exchange link stops at the locked Tools sheet. The link wraps an empty registry
 * export sealed with a password, so the test covers the gate and no import.
 */
package com.melvinor.watchpost

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.melvinor.watchpost.core.ExchangeQR
import com.melvinor.watchpost.core.LicenseFeature
import com.melvinor.watchpost.core.RegistryExport
import com.melvinor.watchpost.ui.LicenseSheet
import com.melvinor.watchpost.ui.S
import com.melvinor.watchpost.ui.inbox
import com.melvinor.watchpost.ui.lockedTitle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkAndTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun tabExtraOpensInboxAndAnImportLinkStopsAtTheLockedToolsGate() {
        AppStart(compose).use { app ->
            app.launch(Intent().putExtra("watchpost.tab", "inbox"))
            // Asserted before the tab lookup, so a store without the inbox fails here with a clear
            // cause rather than at the node search.
            assertTrue(app.store.offersInbox)
            compose.onNode(hasText(S.inbox) and isSelectable()).assertIsSelected()

            val export = RegistryExport(1, 0.0, "phone", emptyList(), devices = emptyList())
            app.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(ExchangeQR.link(ExchangeQR.seal(export, "pw-1")))))

            // Not debuggable: the fixed centre can't be reached, so the app is unlicensed and Tools stay locked.
            app.waitFor(S.lockedTitle(LicenseFeature.Tools, false))
            assertEquals(LicenseSheet.Locked(LicenseFeature.Tools), app.store.license.sheet)
            // At the gate, the activity's requestedCode still holds null.
            assertEquals(null, app.activity.requestedCode.value)
        }
    }
}
