/*
 * Holds the inbox screen's state as Compose-observable properties and keeps it in step with a
 * license server through one LicenseClient, created on first use and then reused. Signing in and
 * verifying set the account's email. Each refresh first goes through readyClient, which publishes
 * the inbox key once per email and updates the push registration, then replaces the item list and
 * loads missing bodies through load, which opens each envelope into a Detail. Accept, decline and
 * revoke run through act and swap the returned item into the list. The busy and refreshing flags
 * keep actions and refreshes from overlapping, and seedDemo switches to a demo mode in which every
 * network path returns early.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.melvinor.watchpost.core.Envelope
import com.melvinor.watchpost.core.EnvelopeError
import com.melvinor.watchpost.core.EnvelopeKind
import com.melvinor.watchpost.core.EnvelopeSender
import com.melvinor.watchpost.core.InboxAccess
import com.melvinor.watchpost.core.InboxDirection
import com.melvinor.watchpost.core.InboxItem
import com.melvinor.watchpost.core.InboxReply
import com.melvinor.watchpost.core.InboxRules
import com.melvinor.watchpost.core.InboxStanding
import com.melvinor.watchpost.core.InstallationKey
import com.melvinor.watchpost.core.InvitePayload
import com.melvinor.watchpost.core.JSONValue
import com.melvinor.watchpost.core.LicenseClient
import com.melvinor.watchpost.core.LicensePerson
import com.melvinor.watchpost.core.LicensePost
import com.melvinor.watchpost.core.LicenseRefusal
import com.melvinor.watchpost.core.LicenseRefused
import com.melvinor.watchpost.core.PackagePayload
import com.melvinor.watchpost.core.PostReply
import com.melvinor.watchpost.core.PushKind
import com.melvinor.watchpost.core.RegistryExport
import com.melvinor.watchpost.core.TCPError
import com.melvinor.watchpost.core.newUUID
import com.melvinor.watchpost.core.nowSeconds

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Without an account or a server the inbox is unavailable: available is false, refresh returns at
 * once, and client() throws on first use.
 */
class InboxCenter(
    private val account: AccountStorage?,
    private val server: String?,
    /** optional transport handed to the license client */
    private val transport: (suspend (LicensePost) -> PostReply)? = null,
) {
    enum class Problem {
        /** the account is not signed in */
        SignedOut,
        /**
         * Set when a refresh fails for any reason other than a sign-in refusal, including any
         * refusal other than SignInRequired.
         */
        Unreachable,
    }

    /**
     * Stored per item id in details; once an item has any Detail, open and refresh never load it
     * again.
     */
    sealed interface Detail {
        /** the server no longer holds the envelope's data */
        data object Gone : Detail
        data class Invite(val payload: InvitePayload) : Detail
        data class Package(val payload: PackagePayload) : Detail
        /** the envelope couldn't be opened or read */
        data class Unreadable(val error: EnvelopeError) : Detail
    }

    /**
     * Replaced as a whole on each refresh; single entries change only through replace, which keeps
     * their order.
     */
    var items by mutableStateOf<List<InboxItem>>(emptyList())
        private set
    /**
     * Keyed by item id; entries are added by load and seedDemo, and only signedOut clears them.
     */
    var details by mutableStateOf<Map<String, Detail>>(emptyMap())
        private set
    /**
     * Set for the length of sign-in, verify, sign-out, a non-quiet refresh and each act call; act
     * skips its call and a non-quiet refresh returns early while it is set.
     */
    var busy by mutableStateOf(false)
        private set
    var problem by mutableStateOf<Problem?>(null)
        private set
    /** readable message of the last failed action; cleared by dismissFailure */
    var failure by mutableStateOf<String?>(null)
        private set
    /** time the list was last received, in seconds */
    var refreshed by mutableStateOf<Double?>(null)
        private set
    /**
     * A Compose-visible copy of the account's email, kept in step by verify, signOut and a
     * SignInRequired refusal.
     */
    var email by mutableStateOf(account?.email)
        private set
    /**
     * Defaults to true when there is no account.
     */
    var pushEnabled by mutableStateOf(account?.pushEnabled ?: true)
        private set
    /**
     * Built by client() on first use and cached, so the installation key and server it was built
     * with stay in use for the object's lifetime.
     */
    private var client: LicenseClient? = null
    /** demo data is shown; the network is not used */
    private var demo = false
    /**
     * Always empty here; passed to InboxRules.standing and InboxAccess.badge as the set of granted
     * items.
     */
    private val granted: Set<String> = emptySet()

    /**
     * Both a server and an account are required before InboxAccess is asked whether to offer the
     * inbox.
     */
    val available: Boolean get() = InboxAccess.offersInbox(server != null && account != null)
    /** a push token is available on this device */
    val canPush: Boolean get() = account?.pushToken != null

    /** turns push on or off; the following refresh updates the registration on the server */
    suspend fun setPush(on: Boolean) {
        account?.pushEnabled = on
        pushEnabled = on
        // quiet is used so the refresh isn't skipped while another action holds busy; tellPush
        // compares the new state with the last one sent and only then calls the server.
        refresh(quiet = true)
    }

    /** email for which the inbox key was last published */
    private var publishedFor: String? = null
    /**
     * Guards against two refreshes at once, because watch's loop and explicit calls can overlap.
     */
    private var refreshing = false
    // ----- viewmodel ------------------------------------------------------------

    val badge: Int get() = InboxAccess.badge(available, email != null, items, granted)

    fun standing(item: InboxItem): InboxStanding = InboxRules.standing(item, granted)

    /**
     * Before an item's body is loaded, the title is derived from its kind and direction: any
     * invite gets the generic invitation text, and other items name the sender when incoming or
     * the recipient when outgoing.
     */
    fun title(item: InboxItem): String = when (val detail = details[item.id]) {
        is Detail.Invite -> detail.payload.title
        is Detail.Package -> detail.payload.title
        else ->
            if (item.kind == EnvelopeKind.Invite) S.inboxInvitation
            else if (item.direction == InboxDirection.Incoming) S.inboxAccessFrom(item.from)
            else S.inboxAccessFor(item.to)
    }

    /**
     * The sender's name from a loaded body is handed to InboxAccess.counterpart; null is passed
     * when the body is unknown, unreadable or gone.
     */
    fun counterpart(item: InboxItem): String = InboxAccess.counterpart(item,
        when (val d = details[item.id]) {
            is Detail.Invite -> d.payload.from.name
            is Detail.Package -> d.payload.from.name
            else -> null
        })

    // ----- client and entry ----------------------------------------------------------

    private fun client(): LicenseClient = client ?: run {
        // Throws IllegalStateException when no server is configured, and the next line throws if
        // the account is missing, so callers such as open wrap this in runCatching.
        val url = server ?: error("no center")
        val account = account!!
        LicenseClient(server = url, key = account.installKey(),
            app = account.report, transport = transport).also { client = it }
    }

    /**
     * The language sent to the server is "ru" only when the UI language is Russian, and "en" for
     * every other language.
     */
    suspend fun signIn(address: String, marketing: Boolean): Int {
        busy = true
        try {
            val language = if (S.language == Language.Russian) "ru" else "en"
            return client().signIn(address, language, marketing)
        } finally {
            busy = false
        }
    }

    /**
     * If the server refuses the code, the exception propagates after busy is cleared, and neither
     * email nor problem is changed.
     */
    suspend fun verify(address: String, code: String): LicensePerson {
        busy = true
        val person = try {
            val result = client().verify(address, code)
            account!!.email = result.email
            email = result.email
            problem = null
            result
        } finally {
            busy = false
        }
        // Called after busy is cleared, because a non-quiet refresh returns without doing anything
        // while busy is set.
        refresh()
        return person
    }

    suspend fun signOut() {
        busy = true
        try {
            // A failed server sign-out is ignored, so the local sign-out below always proceeds.
            runCatching { client().signOut() }
            account!!.email = null
            email = null
            signedOut()
        } finally {
            busy = false
        }
    }

    /** refreshes now if stale, then quietly every 12 seconds */
    suspend fun watch() {
        // Stale here means older than 5 seconds. The loop below only ends when the coroutine is
        // cancelled, since delay then throws.
        refreshIfStale(after = 5.0)
        while (true) {
            delay(12_000L)
            refresh(quiet = true)
        }
    }

    /** refreshes quietly unless the last refresh is younger than [after] seconds */
    suspend fun refreshIfStale(after: Double = 60.0) {
        // With refreshed null, the let yields null and the test is false, so a first call always
        // refreshes. Example: refreshed = 100, now = 103, after = 5 gives 3 < 5, so the call
        // returns early.
        if (refreshed?.let { nowSeconds() - it < after } == true) return
        refresh(quiet = true)
    }

    /**
     * @param quiet refresh in the background without marking the center busy
     */
    suspend fun refresh(quiet: Boolean = false) {
        // Without an email, the list is cleared and problem becomes SignedOut without contacting
        // the server.
        if (demo || !available) return
        if (email == null) { signedOut(); return }
        // one refresh at a time; an explicit refresh doesn't start while an action is busy
        if (refreshing || !quiet && busy) return
        // Both flags are reset in finally, so a failure or cancellation can't leave later
        // refreshes blocked.
        refreshing = true
        if (!quiet) busy = true
        try {
            val client = readyClient()
            val list = client.inbox()
            items = list
            refreshed = nowSeconds()
            problem = null
            // load the bodies that aren't known yet
            for (item in list) {
                // Only bodies that are unknown and that InboxAccess wants are fetched, one after
                // another with the same client. A body whose fetch failed has no entry yet, so the
                // next refresh tries it again.
                if (details[item.id] == null && InboxAccess.wantsBody(item)) load(item, client)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: LicenseRefused) {
            // A sign-in refusal clears the stored email too, so the account stays signed out on
            // the next launch.
            if (e.reason == LicenseRefusal.SignInRequired) {
                account?.email = null
                email = null
                signedOut()
            } else {
                problem = Problem.Unreachable
            }
        } catch (e: TCPError) {
            problem = Problem.Unreachable
        } catch (e: Exception) {
            problem = Problem.Unreachable
        } finally {
            refreshing = false
            if (!quiet) busy = false
        }
    }

    /**
     * Resetting publishedFor makes the next signed-in refresh publish the inbox key again.
     */
    private fun signedOut() {
        problem = Problem.SignedOut
        items = emptyList()
        details = emptyMap()
        publishedFor = null
    }

    /** client with the inbox key published for the current email and the push registration up to date */
    private suspend fun readyClient(): LicenseClient {
        val address = email ?: error("signed out")
        val client = client()
        // The key is published once per email; a failure here throws before publishedFor is set,
        // so the next refresh tries again.
        if (publishedFor != address) {
            client.publishInboxKey(installationKey(), account!!.installName)
            publishedFor = address
        }
        tellPush(client, address)
        return client
    }

    /** registers the push token, or withdraws it when push is off; skipped when nothing changed */
    private suspend fun tellPush(client: LicenseClient, address: String) {
        val account = account ?: return
        // Push counts as off when the account has push disabled or holds no token.
        val token = account.pushToken.takeIf { account.pushEnabled }
        // The last sent state is stored as "address|token", with an empty token after a
        // withdrawal. Example: after "a|T" was sent and push is turned off, sent becomes "a|" and
        // an empty token is registered; the next refresh sees the stored value ends with "|" and
        // returns before this point.
        val sent = token?.let { "$address|$it" }
            ?: (account.pushSent?.takeIf { !it.endsWith("|") } ?: return).let { "$address|" }
        if (account.pushSent == sent) return
        try {
            // An empty token is how push is withdrawn.
            client.registerPush(kind = PushKind.Fcm, token.orEmpty())
            account.pushSent = sent
        } catch (e: CancellationException) {
            throw e
        } catch (e: LicenseRefused) {
            // a rejected token isn't sent again
            if (e.reason == LicenseRefusal.BadPushToken) account.pushSent = sent
        } catch (e: Exception) {
            // tried again on a later refresh
        }
    }

    /** the installation's key, generated and saved on first use */
    private fun installationKey(): InstallationKey {
        val account = account!!
        // A saved key is reused, so the same key serves both publishing and opening packages.
        account.installationKey()?.let { return it }
        return InstallationKey.generate().also {
            // If saving fails, check throws before the new key can be published or used, since
            // packages sealed to an unsaved key couldn't be opened later.
            check(account.saveInstallationKey(it)) {
                "the key of the installation can't be kept"
            }
        }
    }
    // ----- package -------------------------------------------------------------------

    /** loads the envelope of an item whose details aren't known yet */
    suspend fun open(item: InboxItem) {
        // An existing Detail of any kind, including Gone or Unreadable, stops a reload.
        if (demo || details[item.id] != null) return
        // outgoing packages aren't loaded
        if (item.kind == EnvelopeKind.Package && item.direction == InboxDirection.Outgoing) return
        if (email == null) return
        // A client that can't be built means the item is silently left unloaded.
        val client = runCatching { client() }.getOrNull() ?: return
        load(item, client)
    }

    private suspend fun load(item: InboxItem, client: LicenseClient) {
        val answer = try {
            client.inboxEnvelope(item.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Fetch failures leave no Detail, so the body can be loaded again later.
            return
        }
        // the envelope carries the current state of the item
        replace(answer.item)
        // Missing data is recorded as Gone, which also stops further fetches of this item.
        val data = answer.data ?: run {
            details = details + (item.id to Detail.Gone)
            return
        }
        val detail = try {
            val opened = Envelope.open(data,
                key = if (item.kind == EnvelopeKind.Package) installationKey() else null)
            when (opened.kind) {
                EnvelopeKind.Invite -> Detail.Invite(Envelope.invitePayload(opened.payload))
                EnvelopeKind.Package -> Detail.Package(Envelope.packagePayload(opened.payload))
            }
        } catch (e: EnvelopeError) {
            // Only EnvelopeError becomes Unreadable. Any other exception leaves this method, and
            // inside refresh it ends as Problem.Unreachable.
            Detail.Unreadable(e)
        }
        details = details + (item.id to detail)
    }

    private fun replace(item: InboxItem) {
        // An item whose id isn't in the list is dropped rather than added.
        items = items.map { if (it.id == item.id) item else it }
    }

    // ----- accept/decline ---------------------------------------------------------------

    suspend fun accept(item: InboxItem) = act { it.answerInbox(item.id, InboxReply.Accept) }
    suspend fun decline(item: InboxItem) = act { it.answerInbox(item.id, InboxReply.Decline) }
    suspend fun revoke(item: InboxItem) = act { it.revokeInbox(item.id) }

    /**
     * Runs an action on an item and puts the returned item into the list.
     * Failures go to [failure].
     */
    private suspend fun act(call: suspend (LicenseClient) -> InboxItem) {
        // Returns without running the call while any other action or a non-quiet refresh is busy,
        // so a second tap does nothing.
        if (busy) return
        busy = true
        failure = null
        try {
            // In demo mode the action returns with no error and the item stays unchanged; finally
            // still clears busy.
            if (demo) {
                failure = null
                return
            }
            // The list is updated from the item the server returns, not from a local guess at its
            // new status.
            replace(call(readyClient()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: LicenseRefused) {
            // Refusals get a message built from the refusal; every other failure gets the generic
            // unreachable text.
            failure = S.inboxRefusal(e)
        } catch (e: Exception) {
            failure = S.inboxUnreachable
        } finally {
            busy = false
        }
    }

    fun dismissFailure() {
        failure = null
    }

    // ----- demo ------------------------------------------------------------------

    /** fills the center with sample items and details; the network is not used */
    fun seedDemo() {
        // Set first, and never cleared here, so refresh, open and act stop touching the network
        // from now on.
        demo = true

        fun item(kind: String, direction: String, from: String, to: String, status: String, hoursAgo: Double): InboxItem {
            // Times are in seconds. Example: hoursAgo = 20 puts created 72,000 seconds before now,
            // and expires is set 2,592,000 seconds (30 days) after created.
            val created = (nowSeconds() - hoursAgo * 3600.0).toLong()
            val json = JSONValue.parse(
                "{\"id\":\"${newUUID()}\",\"kind\":\"$kind\",\"direction\":\"$direction\",\"from\":\"$from\"," +
                    "\"to\":\"$to\",\"status\":\"$status\",\"created\":$created,\"updated\":$created," +
                    "\"expires\":${created + 2_592_000L},\"size\":900}")!!
            // The item is built by parsing JSON, so it goes through the same parsing as server
            // data; both non-null assertions throw if parsing fails.
            return InboxItem.of(json)!!
        }

        fun person(name: String, address: String) = EnvelopeSender(name, address)

        // The helpers below refer to items by their position in this list, so reordering it needs
        // their indexes changed to match.
        val list = listOf(
            item("invite", "in", "rosa@example.com", "owner@example.com", "pending", 1.0),
            item("package", "in", "tomas@example.com", "owner@example.com", "opened", 20.0),
            item("package", "in", "oskar@example.com", "owner@example.com", "accepted", 200.0),
            item("invite", "in", "oskar@example.com", "owner@example.com", "accepted", 201.0),
            item("invite", "in", "felix@example.com", "owner@example.com", "expired", 500.0),
            item("invite", "out", "owner@example.com", "greta@example.com", "accepted", 3.0),
            item("invite", "out", "owner@example.com", "oskar2@example.com", "pending", 30.0),
            item("package", "out", "owner@example.com", "rosa@example.com", "opened", 100.0),
            item("invite", "out", "owner@example.com", "bruno@example.com", "revoked", 300.0),
        )
        items = list
        val map = mutableMapOf<String, Detail>()

        // Each invite body reuses the created time of its list item.
        fun invite(index: Int, site: String, name: String, address: String, validDays: Int?) {
            val id = list[index].id
            val english = "Invitation to the site \u201c$site\u201d"
            val title = if (S.language == Language.Russian)
                "\u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435 \u043d\u0430 \u043e\u0431\u044a\u0435\u043a\u0442 \u00ab$site\u00bb"
            else english
            val sender = person(name, address)
            val created = list[index].created
            val invitation = InvitePayload.Invite(newUUID(), "Main hub", listOf(site), validDays)
            map[id] = Detail.Invite(InvitePayload(title, sender, created, invitation))
        }

        // Bodies are added for the invite items at positions 0, 3, 4, 5, 6 and 8; the outgoing
        // package at position 7 is left without one, as open never loads outgoing packages.
        invite(0, "Almaz", "Rosa L.", "rosa@example.com", 30)
        invite(3, "Home", "Oskar B.", "oskar@example.com", null)
        invite(4, "Warehouse", "Felix D.", "felix@example.com", 30)
        invite(5, "Almaz", "Me", "owner@example.com", 30)
        invite(6, "Home", "Me", "owner@example.com", 7)
        invite(8, "Warehouse", "Me", "owner@example.com", 30)

        val export = RegistryExport(origin = "Tomas\u2019s Mac", sites = emptyList(), hubs = emptyList(), devices = emptyList())

        // Every package body shares the same export, which is empty apart from its origin.
        fun parcel(index: Int, site: String, name: String, address: String, expires: Double?) {
            val id = list[index].id
            val title = if (S.language == Language.Russian)
                "\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u043e\u0431\u044a\u0435\u043a\u0442\u0443 \u00ab$site\u00bb"
            else "Access to the site \u201c$site\u201d"
            val sender = person(name, address)
            val created = list[index].created
            val access = PackagePayload.Access("Main hub", listOf(site), expires)
            map[id] = Detail.Package(PackagePayload(title, sender, created, access, export = export))
        }

        // One package carries an expiry 30 days from now, and the other has none.
        parcel(1, "Warehouse", "Tomas H.", "tomas@example.com", nowSeconds() + 2_592_000.0)
        parcel(2, "Home", "Oskar B.", "oskar@example.com", null)
        // email, refreshed and problem are set as after a successful refresh, so the UI shows a
        // signed-in, up-to-date inbox.
        details = map
        email = "owner@example.com"
        refreshed = nowSeconds()
        problem = null
    }
}
