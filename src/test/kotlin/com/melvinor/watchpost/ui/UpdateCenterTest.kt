/*
 * Serves a feed file through UpdateFeedStandIn and runs two manual checks of an UpdateCenter at
 * 2.9.0 (20). A feed holding 2.10.0 (24) yields an Available card for it. After dismiss, a feed
 * holding only 2.8.0 (12) yields UpToDate.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import com.melvinor.watchpost.core.ReleaseVersion
import com.melvinor.watchpost.core.UpdateCheckRule
import com.melvinor.watchpost.stubs.UpdateFeedStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The manual check of the update center turns the served feed into the update card. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCenterTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Builds one feed entry as JSON; its file name follows the Watchpost-version-build.apk pattern
     * asserted below.
     */
    private fun release(version: String, build: Int) =
        """{"version":"$version","stage":"","build":$build,"date":"2025-05-01","notes":{"en":["Fixes"]},
           "files":{"android":{"file":"Watchpost-$version-$build.apk","size":123,"sha256":"00","minOS":"10"}}}"""

    @Test
    fun updateIsFoundInANewerFeedOnly() = runBlocking {
        val file = folder.newFile("releases.json")
        UpdateFeedStandIn(file).use { feed ->
            val updates = UpdateCenter(true, ReleaseVersion.ofDisplay("2.9.0 (20)"), 14, MemoryUpdates(), feed.url)

            // 2.10.0 must beat 2.9.0, so versions are compared part by part as numbers; compared
            // as text, 2.10.0 would sort below 2.9.0.
            file.writeText("""{"format":1,"releases":[${release("2.8.0", 12)},${release("2.10.0", 24)}]}""")
            updates.check(manual = true)
            val card = updates.card
            assertTrue(card is UpdateCenter.State.Available)
            val update = (card as UpdateCenter.State.Available).update
            assertEquals("2.10.0 (24)", update.version.display)
            assertEquals("Watchpost-2.10.0-24.apk", update.file.name)
            assertTrue(UpdateCheckRule.announces(update, null))

            updates.dismiss()
            // The file is rewritten in place, and the next check reads the new content from the
            // same feed url.
            file.writeText("""{"format":1,"releases":[${release("2.8.0", 12)}]}""")
            updates.check(manual = true)
            assertEquals(UpdateCenter.State.UpToDate, updates.card)
        }
    }
}
