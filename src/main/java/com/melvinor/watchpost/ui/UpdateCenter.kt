package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.PlatformHTTP
import com.melvinor.watchpost.core.ReleaseFeed
import com.melvinor.watchpost.core.ReleaseFeedError
import com.melvinor.watchpost.core.ReleaseVersion
import com.melvinor.watchpost.core.UpdateCheckRule
import com.melvinor.watchpost.core.nowSeconds
import com.melvinor.watchpost.core.platformIO
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Checks the release feed for a newer build in the direct flavor, in the background and on request,
 * and exposes the outcome as a single update card. Outside the direct flavor the check stays off.
 */
class UpdateCenter(
    /** Fixed per flavor: decides whether the check runs at all. */
    val direct: Boolean,
    /** This build's own version. Null when the packaged version string does not parse; the check is
     * then unavailable. */
    private val installed: ReleaseVersion?,
    /** Android major the feed's Android section is compared against. */
    private val systemMajor: Int?,
    private val storage: UpdateStorage = MemoryUpdates(),
    /** Override for the release feed URL; null uses the default feed. */
    private val feed: String? = null,
    private val transport: suspend (String) -> Pair<Int, ByteArray> = { url ->
        withContext(platformIO) {
            val response = PlatformHTTP.get(url, mapOf("Accept" to "application/json"), 15_000)
            response.status to response.body
        }
    },
) {
    /** What the update card shows. */
    sealed interface State {
        data object Checking : State
        data object UpToDate : State
        data class Failed(val error: ReleaseFeedError) : State
        data class Available(val update: ReleaseFeed.Update) : State
    }

    var card: State? by mutableStateOf(null)
        private set

    // Compose state mirrors storage so the switch recomposes; storage is read once, here.
    private var enabledState by mutableStateOf(storage.enabled)

    /** The update switch; every change is persisted. */
    var enabled: Boolean
        get() = enabledState
        set(value) {
            enabledState = value
            storage.enabled = value
        }

    /** When the feed was last read, as epoch seconds (null = never). */
    var lastCheck: Double? by mutableStateOf(storage.lastCheck)
        private set

    /** Whether the update check can offer newer builds at all: direct flavor AND a parseable version. */
    val available: Boolean get() = direct && installed != null

    private var checking = false

    // Stored as the display string and read back through ReleaseVersion.ofDisplay.
    private var seen: ReleaseVersion?
        get() = storage.seen?.let { ReleaseVersion.ofDisplay(it) }
        set(value) { storage.seen = value?.display }

    private var launched = false

    /** One background loop: first check right after appearing, then re-evaluated every hour. */
    suspend fun run() {
        // A second caller returns at once while a loop is active.
        if (!available || launched) return
        launched = true
        try {
            delay(5_000) // short pause before the first check
            var first = true
            while (true) {
                // The first pass and an overridden feed always check; otherwise only when the rule says it is due.
                if (enabled && (first || feed != null || UpdateCheckRule.isDue(lastCheck, nowSeconds()))) {
                    check(manual = false)
                }
                first = false
                // Wakes hourly; UpdateCheckRule decides whether a read is actually due.
                delay(3_600_000)
            }
        } finally {
            // A cancelled loop must not leave `launched` stuck true: that would block every later run().
            launched = false
        }
    }

    /**
     * [manual] — the check was requested by the user. Only then is the progress shown and does a
     * failure or an up-to-date result become a card; a background check only shows an update that
     * has not been announced yet.
     */
    suspend fun check(manual: Boolean) {
        // Without a parsed version, nothing changes, not even the Checking card.
        val installedNow = installed ?: return
        if (!direct || checking) return
        // Blocks overlap between the hourly loop and a user request. The flag is cleared on every
        // exit, including cancellation.
        checking = true
        if (manual) card = State.Checking
        val outcome = try {
            val feedUrl = feed ?: "https://watchpost.example/releases.json"
            val sheet = ReleaseFeed.fetch(feedUrl, transport)
            // Only the default feed records the check time.
            if (feed == null) {
                val now = nowSeconds()
                lastCheck = now
                storage.lastCheck = now
            }
            val update = sheet.update(
                installedNow,
                "android",
                languageCode(),
                systemMajor,
            )
            // Null means the feed offers nothing newer for this platform, language and Android
            // major.
            if (update != null) State.Available(update) else State.UpToDate
        } catch (e: CancellationException) {
            // The rethrow skips the reset further down, so it happens here; if `checking` stayed
            // true, every later check would return at once.
            checking = false
            throw e
        } catch (e: ReleaseFeedError) {
            State.Failed(e)
        } catch (e: Exception) {
            // Anything that is not already a feed failure (a torn response, a transport error)
            // says the same thing: the check could not run.
            State.Failed(ReleaseFeedError.Unreachable)
        }
        checking = false
        // A background result that is not shown sets the card to null, clearing whatever an
        // earlier check left.
        card = when (val result = outcome) {
            is State.Available ->
                if (manual || UpdateCheckRule.announces(result.update, seen)) result else null
            else -> if (manual) result else null
        }
    }

    /** "Later" on a card: this version stops being offered. */
    fun dismiss() {
        val current = card
        if (current is State.Available) seen = current.update.version
        // Dismissing any other card only clears it.
        card = null
    }
}
