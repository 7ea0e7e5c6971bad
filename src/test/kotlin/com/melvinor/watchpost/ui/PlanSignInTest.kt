/*
 * Puts PlanScreenContent in a scrolling column over a DeviceStore whose license setup and center
 * server both point at a LicenseCenterStandIn that refuses every request. The test types an
 * address, taps the send-code button and waits for the refusal text. It then checks that the
 * center was asked once and that the store's license stayed Free with Archive and Tools locked.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.melvinor.watchpost.core.DistributionChannel
import com.melvinor.watchpost.core.LicenseFeature
import com.melvinor.watchpost.core.LicenseInstallation
import com.melvinor.watchpost.core.LicenseTier
import com.melvinor.watchpost.core.PlanAccess
import com.melvinor.watchpost.stubs.LicenseCenterStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign-in on the plan screen against a center that refuses everything: the refusal shows, the plan stays Free. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlanSignInTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun refusedSignInLeavesThePlanFreeAndTheToolsLocked() {
        // use closes the center when the block ends, even if an assertion inside it fails.
        LicenseCenterStandIn().use { center ->
            // As a debuggable build launched with CCTV_LICENSE_SERVER pointing at the stand-in.
            val setup = PlanAccess.setup(
                DistributionChannel.Direct, "https://license.center.example", release = false,
                debugServer = center.url, debugRoots = PlanAccess.testRoots,
            )
            val store = DeviceStore(MemoryStorage(), account = MemoryAccount(), centerServer = center.url, licenseSetup = setup)
            compose.setContent {
                CompositionLocalProvider(LocalStore provides store) {
                    // The composition creates this scope and hands it to PlanScreenContent; it is
                    // cancelled when this content leaves the composition.
                    val scope = rememberCoroutineScope()
                    // Scrolls as ExchangePage does: the form lies below the test window.
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        PlanScreenContent(
                            store.license, object : AppHost {}, scope,
                            remember { mutableStateOf(false) }, remember { mutableStateOf<String?>(null) },
                            remember { mutableStateOf<LicenseInstallation?>(null) },
                        )
                    }
                }
            }
            // The form is matched as the only node with a text-input action; a second such field
            // would make onNode fail.
            compose.onNode(hasSetTextAction()).performTextInput("someone@example.com")
            compose.onNodeWithText(S.signInSendCode).performScrollTo().performClick()
            // The request completes off the test's thread, so the test polls for the full refusal
            // message for up to twenty seconds.
            compose.waitUntil(20_000) {
                compose.onAllNodes(hasText("The license server refused: refused")).fetchSemanticsNodes().isNotEmpty()
            }
            // Only the nonce request reached the center; after its refusal no further step was
            // tried.
            assertEquals(listOf("nonce"), center.asked)

            val license = store.license
            assertNull(license.email)
            assertEquals(LicenseTier.Free, license.plan?.tier)
            assertFalse(license.allows(LicenseFeature.Archive))
            assertFalse(license.allows(LicenseFeature.Tools))
            var opened = false
            // useTools must not run its block while Tools is locked; instead the license's sheet
            // becomes Locked for Tools, as checked below.
            license.useTools { opened = true }
            assertFalse(opened)
            assertEquals(LicenseSheet.Locked(LicenseFeature.Tools), license.sheet)
        }
    }
}
