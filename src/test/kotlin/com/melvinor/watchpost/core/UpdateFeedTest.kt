package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.UpdateFeedStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The update check reads the served feed: a newer release is offered, a feed of older ones offers nothing. */
class UpdateFeedTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun release(version: String, build: Int) =
        """{"version":"$version","stage":"","build":$build,"date":"2025-05-01","notes":{"en":["Fixes"]},
           "files":{"android":{"file":"Watchpost-$version-$build.apk","size":123,"sha256":"00","minOS":"10"}}}"""

    @Test
    fun newerReleaseIsFoundOnlyInNewerFeed() = runBlocking {
        val file = folder.newFile("releases.json")
        UpdateFeedStandIn(file).use { feed ->
            // UpdateCenter's transport and its reading of the feed for an installed 2.9.0 (20) on Android 14.
            val transport: suspend (String) -> Pair<Int, ByteArray> = { url ->
                withContext(platformIO) {
                    PlatformHTTP.get(url, mapOf("Accept" to "application/json"), 15_000).let { it.status to it.body }
                }
            }
            val installed = ReleaseVersion.ofDisplay("2.9.0 (20)")!!

            file.writeText("""{"format":1,"releases":[${release("2.8.0", 12)},${release("2.10.0", 24)}]}""")
            val update = ReleaseFeed.fetch(feed.url, transport).update(installed, "android", "en", 14)!!
            assertEquals(ReleaseVersion(2, 10, 0, build = 24), update.version)
            assertEquals("Watchpost-2.10.0-24.apk", update.file.name)
            assertTrue(UpdateCheckRule.announces(update, null))

            file.writeText("""{"format":1,"releases":[${release("2.8.0", 12)}]}""")
            assertNull(ReleaseFeed.fetch(feed.url, transport).update(installed, "android", "en", 14))
        }
    }
}
