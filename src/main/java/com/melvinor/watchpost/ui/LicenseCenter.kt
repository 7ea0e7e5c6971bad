package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.InstallKey
import com.melvinor.watchpost.core.LicenseAsk
import com.melvinor.watchpost.core.LicenseClient
import com.melvinor.watchpost.core.LicenseError
import com.melvinor.watchpost.core.LicenseFeature
import com.melvinor.watchpost.core.LicenseInstallation
import com.melvinor.watchpost.core.LicenseLease
import com.melvinor.watchpost.core.LicenseLeaseMode
import com.melvinor.watchpost.core.LicensePolicy
import com.melvinor.watchpost.core.LicensePost
import com.melvinor.watchpost.core.LicenseRecord
import com.melvinor.watchpost.core.LicenseRefusal
import com.melvinor.watchpost.core.LicenseRefused
import com.melvinor.watchpost.core.LicenseSetup
import com.melvinor.watchpost.core.LicenseStanding
import com.melvinor.watchpost.core.PersonLicense
import com.melvinor.watchpost.core.PlanAccess
import com.melvinor.watchpost.core.PlanNotice
import com.melvinor.watchpost.core.PlanNoticeRule
import com.melvinor.watchpost.core.PlanState
import com.melvinor.watchpost.core.PostReply
import com.melvinor.watchpost.core.fingerprint
import com.melvinor.watchpost.core.nowSeconds
import com.melvinor.watchpost.core.plan
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Licence state for the UI: standing, plan, notices, the sheet and the popover. Runs the
 *  policy's asks in a background loop and decides standing and features through
 *  [LicensePolicy]. */
class LicenseCenter(
    val setup: LicenseSetup,
    private val account: AccountStorage?,
    private val storage: LicenseStorage?,
    private val inbox: InboxCenter,
    private val hookPlan: PlanState? = null,
    private val transport: (suspend (LicensePost) -> PostReply)? = null,
) {
    // The persisted record; the email comes from the inbox (see [record]).
    private var stored: LicenseRecord = if (setup.enforced && account != null) {
        // The persisted record is read only when licensing is enforced and an account exists.
        // Otherwise the center starts from an empty record.
        storage?.record ?: LicenseRecord()
    } else {
        LicenseRecord()
    }

    var standing: LicenseStanding by mutableStateOf(LicenseStanding.NotRequired)
        private set

    var plan: PlanState? by mutableStateOf(hookPlan)
        private set
    var notice: PlanNotice? by mutableStateOf(null)
        private set
    /**
     * Under a hook plan the marks are neither loaded nor saved (see saveMarks).
     */
    private var shown = if (hookPlan == null && setup.enforced && account != null) {
        storage?.noticeMarks ?: emptySet()
    } else {
        emptySet()
    }

    /** The installations of the fetched lease (buy-mode management list). */
    var installs: List<LicenseInstallation> by mutableStateOf(emptyList())
        private set

    /** Licences on the person (null until fetched). */
    var licenses: List<PersonLicense>? by mutableStateOf(null)
        private set

    var busy: Boolean by mutableStateOf(false)
        private set

    /** The open licence sheet, if any. */
    var sheet: LicenseSheet? by mutableStateOf(null)

    /** Whether the licence popover is open. */
    var popover by mutableStateOf(false)

    init {
        update()
    }

    /** The signed-in email, from the inbox. */
    val email: String? get() = inbox.email

    /** The effective record for callers: the trial flag never outlives the email. */
    val record: LicenseRecord get() {
        return stored.copy(email = email, trialRequested = stored.trialRequested && email != null)
    }

    /** This install's key, from the account, only when the plan actually enforces. */
    val key: InstallKey? get() = account?.installKey()?.takeIf { setup.enforced }

    private val fingerprint: String get() = key?.fingerprint.orEmpty()
    private val installName: String get() = account?.installName ?: "Android"

    val lease: LicenseLease? get() = stored.lease?.let {
        try {
            LicenseLease.open(it, setup.keys, fingerprint)
        } catch (_: LicenseError) {
            null
        }
    }

    /** The lease behind the current standing, if any. */
    val activeLease: LicenseLease? get() = when (val current = standing) {
        is LicenseStanding.Licensed -> current.lease
        is LicenseStanding.Trial -> current.lease
        is LicenseStanding.Grace -> current.lease
        else -> null
    }

    fun allows(feature: LicenseFeature): Boolean = PlanAccess.allows(feature, standing, hookPlan)

    /** The one gate for the tools surfaces: run [run] when they're open, otherwise open the
     *  locked sheet for them. */
    fun useTools(run: () -> Unit) {
        // Any surface that is not allowed opens the locked sheet instead of running.
        if (allows(LicenseFeature.Tools)) run() else sheet = LicenseSheet.Locked(LicenseFeature.Tools)
    }

    private fun update() {
        if (setup.enforced && account != null) {
            // When licensing isn't enforced or there is no account, standing stays NotRequired.
            standing = LicensePolicy.standing(record, setup, fingerprint, nowSeconds())
        }
        // A hook plan fixes the plan, and the policy's plan is never computed.
        if (hookPlan == null) plan = LicensePolicy.plan(standing, record, nowSeconds())
        refreshNotice()
    }

    /** Drops the marks the plan no longer keeps, then picks the card to show. */
    private fun refreshNotice() {
        val current = plan ?: run {
            notice = null
            return
        }
        val kept = PlanNoticeRule.retained(shown, current)
        if (kept != shown) {
            shown = kept
            saveMarks()
        }
        // The current card's key is taken out of the marks so the card stays eligible after
        // noticeShown marks it; only the next recomputation after a dismiss moves past it.
        notice = PlanNoticeRule.notice(current, shown - setOfNotNull(notice?.key))
    }

    /** The card reached the user, so mark it for this install. */
    fun noticeShown(card: PlanNotice) {
        // Only the card currently on display is marked, so a late callback for an older card
        // changes nothing.
        if (notice == card && card.key !in shown) {
            shown = shown + card.key
            saveMarks()
        }
    }

    fun dismissNotice() {
        notice?.let { card ->
            if (card.key !in shown) {
                shown = shown + card.key
                saveMarks()
            }
        }
        notice = null
    }

    private fun saveMarks() {
        // Nothing is persisted under a hook plan.
        if (hookPlan == null) storage?.noticeMarks = shown
    }

    private fun save() {
        // Same rule as saveMarks: a hook plan never writes the record.
        if (hookPlan == null) storage?.record = stored
    }

    /** The license loop: a first pass after three seconds, then hourly. */
    suspend fun run() {
        // A second caller returns at once while a loop is running. The finally clears the flag on
        // cancellation, so the loop can be started again.
        if (!setup.enforced || running || hookPlan != null) return
        running = true
        try {
            // 3_000 ms is three seconds and 3_600_000 ms is one hour.
            delay(3_000)
            askIfDue(false)
            while (true) {
                delay(3_600_000)
                askIfDue(false)
            }
        } finally {
            running = false
        }
    }

    private var running = false

    /** A manual check: a forced pass, after which the person's licences and the
     *  installations are fetched again. */
    suspend fun checkNow() {
        if (hookPlan != null) return
        busy = true
        try {
            askIfDue(true)
            loadPerson()
            loadInstalls()
        } finally {
            busy = false
        }
    }

    /** One pass over the policy's next ask; [force] clears the last check and refusal
     *  before asking. */
    private suspend fun askIfDue(force: Boolean) {
        try {
            // The forced clear applies only to the copy handed to the policy. The stored check
            // time and refusal stay until a send replaces them.
            val effective = if (force) record.copy(refusalText = null, checkedAt = null) else record
            val ask = LicensePolicy.ask(effective, lease, nowSeconds(), force) ?: return
            val client = client() ?: return
            send(ask, client)
            // After a refresh, a trial resume the policy still asks for follows in the same pass.
            if (ask is LicenseAsk.Refresh) {
                // This reads the record again, so it already sees the lease and flags the refresh
                // just stored.
                LicensePolicy.ask(record, lease, nowSeconds(), force)
                    ?.takeIf { it == LicenseAsk.ResumeTrial }
                    ?.let { send(it, client) }
            }
            save()
        } finally {
            // Standing and plan are recomputed even when the pass returns early or a send fails.
            update()
        }
    }

    private suspend fun send(ask: LicenseAsk, client: LicenseClient) {
        try {
            when (ask) {
                LicenseAsk.Trial -> accept(client.trial(installName))
                is LicenseAsk.Refresh -> accept(client.refresh(ask.license))
                LicenseAsk.ResumeTrial -> accept(client.resumeTrial())
            }
            // Any other exception, including a lease that fails to open in accept, is swallowed
            // and leaves the check time unchanged.
            stored = stored.copy(checkedAt = nowSeconds())
        } catch (refused: LicenseRefused) {
            if (ask == LicenseAsk.ResumeTrial) {
                // A refused resume is marked so it isn't asked for again.
                stored = stored.copy(trialResumed = true)
                return
            }
            stored = stored.copy(checkedAt = nowSeconds())
            when (refused.reason) {
                // Without a session the trial request and the licence list are dropped.
                LicenseRefusal.SignInRequired -> {
                    // The fetched licence list is dropped as well, because it belonged to the lost
                    // session.
                    stored = stored.copy(trialRequested = false)
                    licenses = null
                }
                // These reasons keep whatever refusal text was stored before.
                LicenseRefusal.UpdateRequired, null -> Unit
                else -> stored = stored.copy(refusalText = refused.text)
            }
        } catch (error: CancellationException) {
            // Cancellation must escape the catch-all below, or the hourly loop could never be
            // stopped.
            throw error
        } catch (_: Exception) {}
    }

    private fun client(): LicenseClient? {
        val server = setup.server ?: return null
        val current = account ?: return null
        return LicenseClient(server, current.installKey(), current.report, transport)
    }

    /** Open and keep a lease string; rejects tampered or wrong-install input outright. */
    private fun accept(text: String) {
        // This throws before anything is stored, so a rejected lease never replaces the kept one.
        LicenseLease.open(text, setup.keys, fingerprint)
        stored = stored.copy(lease = text.trim(), refusalText = null, trialRequested = false, trialResumed = false)
        save()
        update()
    }

    /** Ask the inbox for the sign-in code. */
    suspend fun signIn(address: String, marketing: Boolean): Int = inbox.signIn(address, marketing)

    /** Verify the code and keep the person's licences. Without a lease, a single usable
     *  licence is activated and none at all leads to a forced pass. */
    suspend fun verify(address: String, code: String, trialRequested: Boolean = false) {
        busy = true
        try {
            val person = inbox.verify(address, code)
            // The trial flag is kept only when licensing is enforced.
            stored = stored.copy(refusalText = null, trialRequested = trialRequested && setup.enforced)
            licenses = person.licenses
            save()
            if (setup.enforced && lease == null) {
                val usable = person.licenses.filter { it.isUsable(nowSeconds()) }
                when {
                    // An activation failure is swallowed so that verify still completes. A limit
                    // refusal has still filled installs for the replace sheet.
                    usable.size == 1 -> runCatching { activate(usable[0].license) }
                    usable.isEmpty() -> {
                        update()
                        // Standing is refreshed with the new trial flag before the forced pass
                        // runs.
                        askIfDue(true)
                    }
                    // Several usable licences: the trial request is dropped.
                    else -> {
                        // The choice between several licences is left to the person, so no trial
                        // is asked for.
                        stored = stored.copy(trialRequested = false)
                        save()
                    }
                }
            }
        } finally {
            busy = false
        }
    }

    /** Explicit trial start; does nothing when not enforced, signed out, already leased or
     *  under a hook plan. */
    suspend fun startTrial() {
        if (!setup.enforced || email == null || lease != null || hookPlan != null) return
        busy = true
        try {
            // The flag is saved before the forced pass, so it survives even if the pass fails.
            stored = stored.copy(trialRequested = true)
            save()
            update()
            askIfDue(true)
        } finally {
            busy = false
        }
    }

    suspend fun signOut() {
        busy = true
        try {
            inbox.signOut()
            // Signing out drops any pending trial request along with the licence list.
            stored = stored.copy(trialRequested = false)
            licenses = null
            save()
            update()
        } finally {
            busy = false
        }
    }

    /** Fetch the person's licences; needs a signed-in email. */
    suspend fun loadPerson() {
        if (email == null || hookPlan != null) return
        val client = client() ?: return
        try {
            licenses = client.licenses().licenses
        } catch (error: CancellationException) {
            throw error
        } catch (error: LicenseRefused) {
            // No session at the server: drop the local copy.
            if (error.reason == LicenseRefusal.SignInRequired) licenses = null
        } catch (_: Exception) {}
    }

    /** Redeem a purchase key and keep the returned licences. */
    suspend fun redeem(purchaseKey: String) {
        busy = true
        try {
            // Without a server or an account this throws LicenseError.Unsupported rather than
            // returning silently.
            licenses = (client() ?: throw LicenseError.Unsupported).redeem(purchaseKey).licenses
        } finally {
            busy = false
        }
    }

    /** Activate a licence on this install. A limit refusal brings the installations along,
     *  so the replace sheet needs no second round trip. */
    suspend fun activate(license: String) {
        busy = true
        try {
            val client = client() ?: throw LicenseError.Unsupported
            // Captured before accept, which overwrites the stored lease.
            val prior = lease
            try {
                accept(client.activate(license, installName))
            } catch (refused: LicenseRefused) {
                if (refused.reason == LicenseRefusal.InstallLimit) installs = refused.installs
                throw refused
            }
            stored = stored.copy(checkedAt = nowSeconds())
            save()
            // A buy-mode swap to another key leaves the old one behind: release it.
            // Best-effort, as the server already answered.
            if (prior != null && prior.mode == LicenseLeaseMode.Bought && prior.license != license) {
                runCatching { client.deactivate(prior.license, null) }
            }
            loadPerson()
            loadInstalls()
        } finally {
            busy = false
        }
    }

    /** The limit sheet's "replace": free one installation by its id, then continue the
     *  activation. */
    suspend fun replace(target: String, license: String) {
        busy = true
        try {
            val client = client() ?: throw LicenseError.Unsupported
            installs = client.deactivate(license, target)
        } finally {
            busy = false
        }
        // This runs outside the try so busy is cleared first, since activate sets it again. If the
        // deactivate throws, activation is not attempted.
        activate(license)
    }

    /** Fetch the installations of a bought lease. */
    suspend fun loadInstalls() {
        val current = lease
        val client = client()
        // A missing lease, a lease that isn't bought or a missing client all empty the list.
        if (current == null || current.mode != LicenseLeaseMode.Bought || client == null) {
            installs = emptyList()
            return
        }
        try {
            installs = client.installs(current.license)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {}
    }

    /** Free an installation of the bought licence. Targets this device (the lease is
     *  dropped) or another one by its id. */
    suspend fun deactivate(target: String?) {
        // With no lease or no client this returns without touching busy.
        val current = lease ?: return
        val client = client() ?: return
        busy = true
        try {
            // Passing this install's own fingerprint counts as this device, and it is sent to the
            // server as a null target.
            val isThis = target == null || target == fingerprint
            installs = client.deactivate(current.license, if (isThis) null else target)
            if (isThis) {
                // The refusal text records why there is no lease until a later accept clears it.
                stored = stored.copy(lease = null, refusalText = LicenseRefusal.NotActive.raw)
                save()
                installs = emptyList()
                update()
                loadPerson()
            }
        } finally {
            busy = false
        }
    }

    companion object {
        /** The account site's pages in the current language. */
        val purchasePage: String
            get() = "https://account.vendor.example/${if (S.language == Language.Russian) "ru/buy/" else "buy/"}"

        val licensesPage: String
            get() = "https://account.vendor.example/${if (S.language == Language.Russian) "ru/licenses/" else "licenses/"}"

        val profilePage: String
            get() = "https://account.vendor.example/${if (S.language == Language.Russian) "ru/profile/" else "profile/"}"
    }
}
