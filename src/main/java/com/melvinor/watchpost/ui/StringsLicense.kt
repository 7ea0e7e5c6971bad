/*
 * Turns license and plan data into the on-screen texts. Lease times are in seconds; they become
 * local day labels using the offset from PlatformClock, which is read again on every call. The
 * PlanState extensions pick a title, caption, button title and long note from the tier, the free
 * reason, the next action, the offline and warning flags and the updates state. The warning flag
 * takes priority over the other cases in the caption, the note and the notice texts. Server
 * refusals and lease errors become messages through licenseFailure. The trailing aliases let
 * screens reuse texts defined elsewhere under their own names.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.ArchiveDay
import com.melvinor.watchpost.core.FreeReason
import com.melvinor.watchpost.core.LicenseError
import com.melvinor.watchpost.core.LicenseFeature
import com.melvinor.watchpost.core.LicenseLease
import com.melvinor.watchpost.core.LicenseRefusal
import com.melvinor.watchpost.core.LicenseRefused
import com.melvinor.watchpost.core.LicenseTier
import com.melvinor.watchpost.core.PlanAction
import com.melvinor.watchpost.core.PlanNotice
import com.melvinor.watchpost.core.PlanState
import com.melvinor.watchpost.core.PlatformClock
import com.melvinor.watchpost.core.TCPError
import com.melvinor.watchpost.core.UpdatesState
import com.melvinor.watchpost.core.nowSeconds

/** Picks the English or the Russian word by the current language. */
private fun word(en: String, ru: String) =
    if (S.language == Language.Russian) ru else en

// Days, dates and the title of the edition

/** The local day of [time] with its year. */
fun S.licenseDay(time: Double): String {
    // The offset is read once and passed to both ArchiveDay calls, so the day start and the
    // calendar date it yields use the same offset.
    val offset = PlatformClock.utcOffset()
    // The time is first moved to the start of its local day. Only then is it split into year,
    // month and day, so any moment within a day gives the same label.
    val (year, month, day) = ArchiveDay.date(ArchiveDay.start(time, offset), offset)
    // dayAbbreviated is given the whole date as one Triple, and the year is appended after it with
    // a space.
    return "${dayAbbreviated(Triple(year, month, day))} $year"
}

/** The local day of [time] as `dd.MM.yyyy`. */
fun S.licenseDayShort(time: Double): String {
    val offset = PlatformClock.utcOffset()
    val (year, month, day) = ArchiveDay.date(ArchiveDay.start(time, offset), offset)
    // Day and month are padded to two digits. Day 5 of month 3 becomes "05.03." followed by the
    // four-digit year.
    return "${day.toString().padStart(2, '0')}.${month.toString().padStart(2, '0')}.$year"
}

/** "N days left", with the Russian plural forms. */
fun S.daysLeft(days: Int): String {
    // Outside Russian, only exactly 1 takes the singular. 0 and negative counts read "0 days left"
    // and "-2 days left".
    if (language != Language.Russian) {
        return if (days == 1) "1 day left" else "$days days left"
    }
    // The last two digits are checked before the last digit, so 11–14 (and 111–114) take "дней".
    // Otherwise 11 would match the "1" rule. Examples: 21 gives "остался 21 день", 22 gives
    // "осталось 22 дня", 25 gives "осталось 25 дней".
    val tail = days % 100
    val (verb, noun) = when {
        tail in 11..14 -> "осталось" to "дней"
        // Kotlin's % keeps the sign, so a negative count such as -1 gives -1 here. It matches
        // neither rule and falls through to "дней".
        days % 10 == 1 -> "остался" to "день"
        days % 10 in 2..4 -> "осталось" to "дня"
        else -> "осталось" to "дней"
    }
    return "$verb $days $noun"
}

/** The short title of the current tier. */
val PlanState.chipTitle: String get() = when (tier) {
    LicenseTier.Free -> word("Free", "Бесплатно")
    LicenseTier.Trial -> word("Trial", "Пробный")
    // A paid plan shows its edition title when one is set, and the generic word only when
    // editionTitle is null.
    LicenseTier.Paid -> editionTitle ?: word("Paid", "Платная")
}

/** The line under the chip, or null when there is nothing to say. */
val PlanState.caption: String?
    get() {
        // A server warning replaces the caption for every tier, including Free and Trial.
        if (warning) return tr("Server not answering")
        return when (tier) {
            // A null free reason is treated the same as Never, so a free plan with no recorded
            // reason still offers the trial.
            LicenseTier.Free -> when (freeReason ?: FreeReason.Never) {
                // Never together with the CheckNow action is the state in which note() explains
                // that the trial was asked for but the server did not answer.
                FreeReason.Never ->
                    if (nextAction == PlanAction.CheckNow) tr("Trial requested")
                    else tr("Start trial")
                FreeReason.TrialEnded -> tr("Trial ended")
                FreeReason.TrialUsed -> tr("Trial used")
                FreeReason.Expired -> tr("License ended")
                FreeReason.Revoked -> tr("License revoked")
                FreeReason.Deactivated -> tr("Deactivated")
            }
            // A trial without a known daysLeft gets no caption, because daysText is null in that
            // case.
            LicenseTier.Trial -> daysText
            LicenseTier.Paid -> when {
                // The branch order sets the priority. An offline plan that needs renewing shows
                // its countdown before any updates text. Online, a running updates period shows
                // its end day, then an ended period, then the offline hint. A plain online plan
                // with no updates state gets no caption.
                offline && nextAction == PlanAction.Renew -> daysText
                updates is UpdatesState.Running ->
                    tr("Updates until %1", S.licenseDayShort(updates.until))
                updates is UpdatesState.Ended -> tr("Updates ended")
                offline -> tr("Without internet")
                else -> null
            }
        }
    }

/**
 * Null when daysLeft is null; otherwise the wording from S.daysLeft in the current language.
 */
private val PlanState.daysText: String?
    get() {
        val left = daysLeft ?: return null
        return S.daysLeft(left)
    }

/** The title of the button for the next action, or null when there is none. */
val PlanState.actionTitle: String? get() = when (nextAction) {
    PlanAction.StartTrial -> tr("Start Trial…")
    PlanAction.Buy -> tr("Buy a License…")
    PlanAction.Renew -> tr("Renew…")
    // CheckNow reuses the existing inboxCheckNow text instead of a new string.
    PlanAction.CheckNow -> S.inboxCheckNow
    // Manage and None give null, which means no button title.
    PlanAction.Manage, PlanAction.None -> null
}

/** The full explanation of where this phone stands with its license. */
fun PlanState.note(lease: LicenseLease?): String {
    // This sentence is appended to every Free text below, after the reason-specific part.
    val lives = tr(
        "Live view and device settings keep working; the archive, export, work tools " +
        "and services need a license."
    )
    // Empty when endsAt is null, so the Trial and Paid texts then get an empty date where the day
    // would go.
    val days = endsAt?.let { S.licenseDay(it) } ?: ""
    return when (tier) {
        LicenseTier.Free -> {
            val text = when (freeReason ?: FreeReason.Never) {
                FreeReason.Never -> {
                    val trial = tr(
                        "Start the 30-day trial to open the archive, export, work tools " +
                        "and services. It needs your email, no card."
                    )
                    // When a trial request is already pending, the pitch to start one is replaced
                    // by the notice that the server will be asked again.
                    if (nextAction == PlanAction.CheckNow) tr(
                        "The trial was requested, but the license server didn’t answer. " +
                        "Watchpost asks again by itself."
                    ) else trial
                }
                FreeReason.TrialEnded -> tr("The trial has ended.")
                FreeReason.TrialUsed -> tr("The trial was already used by this account.")
                // An expired license names the lease's own end day when the lease is known.
                // Without a lease it falls back to a sentence with no date.
                FreeReason.Expired -> lease?.let {
                    tr("The lease ended on %1.", S.licenseDay(it.expires))
                } ?: tr("The license has expired.")
                FreeReason.Revoked -> tr("The license was revoked.")
                FreeReason.Deactivated -> tr("This phone is deactivated.")
            }
            "$text $lives"
        }
        // A trial with an unknown daysLeft is shown with 0 days.
        LicenseTier.Trial -> tr(
            "Everything is open until %1 (days left: %2). After the trial, Live view " +
            "and device settings keep working; a license keeps the archive, export, " +
            "work tools and services.",
            days, daysLeft ?: 0
        )
        LicenseTier.Paid -> {
            val edition = editionTitle ?: ""
            // Without a lease, a fixed label is shown where the license name would be.
            val who = lease?.license ?: "L-SAMPLE"
            val base = when {
                // The first day comes from the lease expiry. Without a lease it is endsAt minus
                // 1,209,600 seconds (14 × 86,400). Without endsAt as well, it is the current time.
                // The second day is always endsAt.
                warning -> tr(
                    "The lease ended on %1 and the license server didn’t answer. " +
                    "Everything keeps working until %2; connect this phone to the " +
                    "internet to renew it.",
                    // without a lease, 14 days before endsAt
                    S.licenseDay(lease?.expires ?: (endsAt?.let { it - 1_209_600.0 } ?: nowSeconds())),
                    days
                )
                // Offline leases are described as needing no internet until they end. The else
                // branch describes a lease that renews itself online.
                offline -> tr(
                    "Edition %1, license %2. The lease runs until %3; this phone " +
                    "needs no internet until then.",
                    edition, who, days
                )
                else -> tr(
                    "Edition %1, license %2. Renewed by itself over the internet; " +
                    "the current lease runs until %3.",
                    edition, who, days
                )
            }
            // Under a warning the note stays at the renewal message. Otherwise the updates note,
            // when there is one, is appended after a space.
            if (warning) base else updatesNote?.let { "$base $it" } ?: base
        }
    }
}

/**
 * Null when there is no updates state, so note() then adds nothing.
 */
private val PlanState.updatesNote: String?
    get() = when (val state = updates) {
        is UpdatesState.Running -> tr(
            "Updates and services are paid up to %1.",
            S.licenseDay(state.until)
        )
        is UpdatesState.Ended -> tr(
            "Updates and services ended on %1. Fixes stay free and what you bought " +
            "keeps working; push and the hub are off, and what comes later opens with a " +
            "renewal.",
            S.licenseDay(state.until)
        )
        null -> null
    }

// The “Plan & License” screen
val S.planWhereYouStand: String get() = tr("Where your license stands")
/**
 * Unlike the long notes, this list names PTZ among the features that stay open.
 */
val S.planAlwaysOpen: String get() = tr("Always open: Live view, PTZ, device settings")
val S.planAndLicense: String get() = tr("Plan & License")
val S.planAndLicenseOpen: String get() = tr("Plan & License…")

val S.planChooseLicense: String get() = tr("Choose a License…")
val S.planStayOnFree: String get() = tr("Stay on Free")
val S.planNotNow: String get() = tr("Not Now")
val S.planRenewUpdates: String get() = tr("Renew Updates…")

// Locked features

fun S.licenseFeatureTitle(feature: LicenseFeature): String = when (feature) {
    LicenseFeature.Tools -> tr("Work tools")
    // Archive and Export reuse the titles already defined for those screens.
    LicenseFeature.Archive -> archive
    LicenseFeature.Export -> exportAction
    LicenseFeature.Push -> tr("Push notifications")
    LicenseFeature.Hub -> tr("Managed hub")
}

/** The title of a locked feature; the work tools take the plural wording. */
fun S.lockedTitle(feature: LicenseFeature, inEdition: Boolean): String = when {
    // The Tools check must come before the plain inEdition check, or the work tools would get the
    // singular "isn’t". inEdition picks the "not in your edition" wording; otherwise the text says
    // the feature opens with a trial or a paid plan.
    feature == LicenseFeature.Tools && inEdition ->
        tr("%1 aren’t in your edition", licenseFeatureTitle(feature))
    inEdition -> tr("%1 isn’t in your edition", licenseFeatureTitle(feature))
    feature == LicenseFeature.Tools ->
        tr("%1 are open in the trial and in paid plans", licenseFeatureTitle(feature))
    else -> tr("%1 is open in the trial and in paid plans", licenseFeatureTitle(feature))
}

/**
 * Two separate text pieces joined with a space, so each can be worded on its own.
 */
val S.lockedNotInLicense: String
    get() = tr("The license of this phone doesn’t include it.") +
        " " + tr("Live view and device settings work without one.")

/**
 * The same as lockedNotInLicense, but with "them" for the plural work tools.
 */
val S.lockedToolsNotInLicense: String
    get() = tr("The license of this phone doesn’t include them.") +
        " " + tr("Live view and device settings work without one.")

// The trial

val S.trialTitle: String
    get() = tr("Start the 30-Day Trial")

val S.trialIntro: String
    get() = tr(
        "The archive, export, work tools and services open for 30 days. Then " +
        "Watchpost goes back to Free: Live view, PTZ and device settings keep working."
    )

val S.trialNeedsEmail: String
    get() = tr(
        "A trial needs your email: we send a code, there is no password and no card."
    )

val S.signedInAs: String get() = tr("Signed in as")

/**
 * Receives the day already formatted as a string, for example from licenseDay or licenseDayShort.
 */
fun S.trialOn(until: String): String =
    tr("The trial is on. Everything is open until %1.", until)

val S.trialLicenseActive: String
    get() = tr("A license of your account is active on this phone.")

val S.startTrial: String get() = tr("Start Trial")

val S.licenseWhatItOpens: String get() = tr("What the license opens")
val S.licenseNeverNeeded: String
    get() = tr("Live view, PTZ and device settings never need a license.")

// The licenses screen

val S.licenseLicenses: String get() = tr("Licenses")
val S.licenseRedeemTitle: String get() = tr("Redeem a Code")
val S.licenseInstallations: String
    get() = tr("Installations of the License")

val S.licenseNoneNeeded: String get() = tr("No license needed")
val S.licenseNoneNeededNote: String
    get() = tr("This build of Watchpost asks for no license.")

val S.licenseAccountNote: String get() = tr(
    "The license belongs to the account; the account is your email. " +
    "The letter with a code is all it takes, there is no password."
)

val S.licenseNoLicenses: String
    get() = tr("No licenses on this account yet.")

val S.licenseUseHere: String get() = tr("Use on This Phone")
val S.licenseThisPhone: String get() = tr("This phone")
val S.licenseUsePlace: String get() = tr("Use This Place")

val S.licenseRevoked: String get() = tr("Revoked")

/**
 * Both counts are passed through unchanged; nothing here checks that taken is within of.
 */
fun S.licensePlaces(taken: Int, of: Int): String =
    tr("Places taken: %1 of %2", taken, of)

fun S.licenseEnded(on: String): String = tr("Ended on %1", on)

fun S.licenseUntil(day: String): String = tr("until %1", day)

val S.licenseRedeem: String get() = tr("Redeem")
val S.licenseRedeemNote: String get() = tr(
    "A gift or a license from support comes as a code. It joins your account " +
    "and cannot be used twice."
)
val S.licenseBuy: String get() = tr("Buy a License…")

/**
 * Not passed through tr, so the same pattern is shown in every language.
 */
val S.redeemPlaceholder: String get() = "WP-XXXXX-XXXXX-XXXXX-XXXXX-XXXXX"

val S.licenseDeactivateAsk: String get() = tr("Deactivate…")
val S.licenseDeactivate: String get() = tr("Deactivate")
val S.licenseDeactivateTitle: String
    get() = tr("Deactivate this phone?")
val S.licenseDeactivateNote: String get() = tr(
    "The archive, export, work tools and services stop on this phone and its " +
    "place goes free for another one. Choose its license again to activate it."
)

val S.licenseUnnamed: String get() = tr("Unnamed")

/**
 * Both times arrive already formatted as strings.
 */
fun S.licenseActivated(activated: String, seen: String): String =
    tr("Activated %1 · last seen %2", activated, seen)


val S.licenseNoKey: String get() = tr("No installation key yet")
val S.licenseThisPhoneKey: String get() = tr("Key of this installation")
val S.licenseCheckNote: String get() = tr(
    "Asks the license server for the trial or a new lease, and lists your licenses"
)

/** The limits of the lease, sorted by key; unknown keys are shown as they are. */
fun S.licenseLimits(lease: com.melvinor.watchpost.core.LicenseLease): String =
    lease.limits.entries.sortedBy { it.key }.joinToString(" · ") { (limit, number) ->
        when (limit) {
            "sites" -> tr("Sites: %1", number)
            "channels" -> tr("Channels: %1", number)
            "devices" -> tr("Devices: %1", number)
            else -> "$limit: $number"
        }
    }

// Failures of the license server and of the lease

fun S.licenseFailure(error: Throwable): String = when (error) {
    is LicenseRefused -> when (error.reason) {
        // Only the refusals named here get their own text. The email and code refusals below go to
        // signInFailure, and every other reason falls to the generic message.
        LicenseRefusal.TrialUsed -> tr("The trial was already used by this account or its mailbox.")
        LicenseRefusal.TooManyTrials ->
            tr("Too many trials were started from this network lately. Try later.")
        LicenseRefusal.InstallLimit -> tr(
            "All places of this license are taken. Free one below: that installation " +
            "stops, this phone takes its place."
        )
        LicenseRefusal.UnknownPurchaseKey -> tr("This code is not valid or was already used.")
        LicenseRefusal.SignInRequired -> tr("Sign in first.")
        LicenseRefusal.NoSuchLicense -> tr("This license is not on your account.")
        LicenseRefusal.Revoked -> tr("This license was revoked.")
        LicenseRefusal.Expired -> tr("This license has expired.")
        LicenseRefusal.NotActive -> tr("This phone is not an active installation of the license.")
        LicenseRefusal.UpdateRequired -> tr("This needs a newer Watchpost. Update the app.")
        // These refusals come from the email and code sign-in steps, so they share the sign-in
        // wording instead of having license texts.
        LicenseRefusal.PermanentEmailNeeded,
        LicenseRefusal.MailDomain,
        LicenseRefusal.BadEmail,
        LicenseRefusal.TooManyLetters,
        LicenseRefusal.CodeNotValid,
        LicenseRefusal.MailUnavailable -> signInFailure(error)
        else -> {
            // When the server sent no text, the status is shown instead, so the message never ends
            // in an empty slot.
            val message = error.text
            tr(
                "The license server refused: %1",
                message.ifEmpty { error.status.toString() }
            )
        }
    }
    is LicenseError -> when (error) {
        // Malformed and Unsupported share one text. Any other LicenseError falls to the signature
        // message.
        LicenseError.OtherInstall -> tr("This lease is for another installation.")
        LicenseError.Malformed, LicenseError.Unsupported -> tr("This is not a Watchpost lease.")
        else -> tr("The lease isn’t signed by Watchpost.")
    }
    is TCPError -> tr("The license server can’t be reached. Check the internet connection.")
    else -> signInFailure(error)
}

// Notices about the plan

val PlanNotice.title: String get() = when (kind) {
    // One title for each notice kind; the when covers every Kind without an else.
    PlanNotice.Kind.Welcome -> tr("Welcome to Watchpost")
    PlanNotice.Kind.TrialEnding -> tr("The trial is ending")
    PlanNotice.Kind.TrialEnded -> tr("The trial has ended")
    PlanNotice.Kind.LeaseEnding -> tr("Your license is ending")
    PlanNotice.Kind.UpdatesEnding -> tr("Your updates are ending")
    PlanNotice.Kind.ServerSilent -> tr("The license server isn’t answering")
    PlanNotice.Kind.Revoked -> tr("The license was revoked")
    PlanNotice.Kind.Deactivated -> tr("This phone was deactivated")
}

/** The days left for the notices that count down, null for the others. */
fun PlanNotice.subtitle(plan: PlanState): String? = when (kind) {
    // Only these two kinds count down from the plan's daysLeft: null gives no subtitle, 0 gives
    // "Ends today", and 3 gives the daysLeft wording for 3.
    PlanNotice.Kind.TrialEnding, PlanNotice.Kind.LeaseEnding -> {
        val days = plan.daysLeft
        when {
            days == null -> null
            days == 0 -> tr("Ends today")
            else -> S.daysLeft(days)
        }
    }
    PlanNotice.Kind.UpdatesEnding -> {
        // The updates countdown needs a running updates period. Any other state, including Ended
        // or null, gives no subtitle, so daysLeft here is never checked for null.
        val updates = plan.updates as? UpdatesState.Running ?: return null
        val days = updates.daysLeft
        when {
            days == 0 -> tr("Ends today")
            else -> S.daysLeft(days)
        }
    }
    else -> null
}

/** The text of the notice: what happens next and what keeps working. */
fun PlanNotice.body(plan: PlanState): String {
    // Empty when endsAt is null, which leaves the LeaseEnding and ServerSilent texts without a
    // day.
    val days = plan.endsAt?.let { S.licenseDay(it) } ?: ""
    return when (kind) {
        PlanNotice.Kind.Welcome -> tr(
            "Free for good: Live view, PTZ and device settings. The archive, export, " +
            "work tools and services open for 30 days if you start the trial. It needs " +
            "your email, no card."
        )
        PlanNotice.Kind.TrialEnding -> tr(
            "After the trial, Live view, PTZ and device settings keep working; a " +
            "license keeps the archive, export, work tools and services."
        )
        PlanNotice.Kind.TrialEnded -> tr(
            "Live view, PTZ and device settings keep working. A license brings back " +
            "the archive, export, work tools and services."
        )
        PlanNotice.Kind.LeaseEnding -> tr(
            "This license was activated without internet and doesn’t renew by itself. " +
            "The lease runs until %1; renew it before then.", days
        )
        PlanNotice.Kind.UpdatesEnding -> {
            // Uses the until of whichever updates state is present, and an empty string when there
            // is none.
            val until = plan.updates?.let { S.licenseDay(it.until) }
            tr(
                "Updates and services are paid up to %1. After that push and the hub " +
                "go off and new features stay closed; the archive, export and work " +
                "tools you bought keep working. Fixes stay free.", until ?: ""
            )
        }
        PlanNotice.Kind.ServerSilent -> tr(
            "Everything keeps working until %1. Connect this phone to the internet " +
            "so the lease can renew.", days
        )
        PlanNotice.Kind.Revoked -> tr(
            "Live view, PTZ and device settings keep working. Choose another license " +
            "to open the archive, export, work tools and services."
        )
        PlanNotice.Kind.Deactivated -> tr(
            "The license no longer covers this phone. Live view, PTZ and device " +
            "settings keep working; choose a license to open the archive, export, " +
            "work tools and services."
        )
    }
}

// Sign-in, plan and update texts the screens name

val S.emailLabel: String get() = signInEmail
/**
 * These aliases return the same texts as the properties they name, so changing one of those
 * changes every screen that uses it.
 */
val S.codeLabel: String get() = signInCode
val S.sendCode: String get() = signInSendCode
val S.signInEmailPrompt: String get() = signInEmail
val S.signInCodePrompt: String get() = signInCode
/**
 * The sign-in prompts reuse the email and code labels above, so prompt and label always read the
 * same.
 */
val S.signInDifferentEmail: String get() = signInAnother
val S.signInVerify: String get() = tr("Verify")
val S.verifyTrial: String get() = tr("Verify and Start Trial")
val S.notNow: String get() = planNotNow
val S.signOut: String get() = inboxSignOut
val S.profile: String get() = tr("Profile")
val S.allPlans: String get() = tr("All Plans…")
val S.planReviewPlans: String get() = tr("Review Plans…")
val S.planManageLicense: String get() = tr("Manage License…")
val S.licenseBuyLicense: String get() = licenseBuy
val S.planBuySubscription: String get() = tr("Buy a Subscription…")
/**
 * Deactivation is offered under the unlink name with the same wording.
 */
val S.licenseUnlink: String get() = licenseDeactivateAsk
/** The button that takes a license's lease for this phone. */
val S.lease: String get() = licenseUseHere
val S.manageSubscription: String get() = tr("Manage Subscription…")
fun S.freeTrial(days: Int): String = tr("Free trial: %1 days", days)
val S.revoke: String get() = inboxRevoke
val S.removeThisDevice: String get() = tr("Remove This Device?")
/**
 * Wording that speaks of a device rather than "this phone", as the deactivation note above does.
 */
val S.removeThisDeviceDetail: String get() =
    tr("The license stops working on this device, and its place is free for another one.")
fun S.plan(title: String): String = tr("Plan: %1", title)
fun S.trialEnds(date: String): String = tr("Trial ends %1", date)
fun S.devicesUsed(devices: String): String = tr("Devices: %1", devices)
val S.yourDevices: String get() = tr("Your Devices")
val S.noDevicesYet: String get() = tr("No devices yet")
fun S.firstActivated(date: String): String = tr("First activated %1", date)
/**
 * Joins frequency and price with a middle dot; neither value is formatted here.
 */
fun S.checkoutButton(frequency: String, price: String): String = tr("%1 · %2", frequency, price)

val S.updateAuto: String get() = tr("Check for Updates Automatically")
/**
 * Goes through licenseDay, so only the local day and year are shown, not the time of the check.
 */
fun S.updateCheckedAt(time: Double): String = tr("Checked %1", licenseDay(time))
val S.updateNever: String get() = notChecked
val S.updateCheckNow: String get() = checkNow
val S.updateChecking: String get() = tr("Checking for updates…")
val S.updateUpToDate: String get() = tr("Watchpost is up to date")
val S.updateFailed: String get() = tr("Couldn’t check for updates")
val S.updateNewerFormat: String get() = tr("Download the update from the website")
/**
 * Pairs with updateNewerFormat as the longer explanation under it.
 */
val S.updateNewerFormatNote: String get() =
    tr("The list of updates is in a newer format than this version reads. Download the new version from the website.")
fun S.updateIsOut(version: String): String = tr("Watchpost %1 is out", version)
val S.updateClosedNews: String get() = tr("Not open with your license:")
val S.downloadUpdate: String get() = tr("Download")
/**
 * The same text as planChooseLicense, under the name the update screen uses.
 */
val S.getIndefiniteLicense: String get() = planChooseLicense
