/*
 * Places a site named north on a HubStandIn through HubAPI and saves the hub with its admin token
 * in an in-memory DeviceStore. The test then opens the hub from the Hubs page and waits until the
 * listed site and its subnet appear.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.melvinor.watchpost.core.Hub
import com.melvinor.watchpost.core.HubAPI
import com.melvinor.watchpost.core.PlatformDigest
import com.melvinor.watchpost.core.toHex
import com.melvinor.watchpost.stubs.HubStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The hub page of remote access asks the hub with the stored admin token and lists the sites it holds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteAccessTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun hubSitesAreListed() {
        HubStandIn("admin-secret").use { stand ->
            val hub = Hub(name = "Main hub", host = stand.host, port = stand.port, certificateSHA256 = stand.certificateSHA256)
            // A router placed on the hub by someone else.
            runBlocking {
                // place suspends, hence runBlocking; it uses the same admin token the store saves
                // below, and its third argument is the hex SHA-256 of the text site-token.
                HubAPI(hub.host, hub.port, hub.certificateSHA256, "admin-secret").place(
                    "north", "AQIDBAUGBwgJCgsMDQ4PEBESExQVFhcYGRobHB0eHyA=",
                    PlatformDigest.sha256("site-token".encodeToByteArray()).toHex(),
                )
            }
            val store = DeviceStore(MemoryStorage())
            store.saveHub(hub, "admin-secret")
            compose.setContent {
                CompositionLocalProvider(LocalStore provides store) {
                    RemoteAccess(RemoteDest.Hubs) {}
                }
            }
            compose.onNode(hasText("Main hub")).performClick()
            compose.waitUntil(20_000) {
                compose.onAllNodes(hasText("north")).fetchSemanticsNodes().isNotEmpty()
            }
            // Matched as a substring because the subnet sits inside a longer line of text; the
            // test itself never passes this subnet in.
            compose.onNode(hasText("10.77.1.0/24", substring = true)).assertExists()
        }
    }
}
