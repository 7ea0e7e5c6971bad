/*
 * Supplies the English source text for the inbox, the email-and-code sign-in and license-server
 * refusals, each as an extension property or function on S that hands the text to tr, with %1, %2
 * and %3 filled from the arguments in order. Core status values (Note, InboxStanding, and
 * LicenseRefused with its LicenseRefusal reason) are turned into sentences by when expressions, so
 * a screen passes the value and gets back a finished line. Day counts go through daysCount, which
 * builds Russian plural endings itself when the language is Russian and never calls tr.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.InboxAccess.Note
import com.melvinor.watchpost.core.InboxStanding
import com.melvinor.watchpost.core.LicenseRefusal
import com.melvinor.watchpost.core.LicenseRefused

// --- Inbox: the account's envelopes ---

val S.inbox get() = tr("Inbox")
val S.inboxReceived get() = tr("Received")
val S.inboxSent get() = tr("Sent")
val S.inboxRevoke get() = tr("Revoke")
val S.inboxAccount get() = tr("Account")
val S.inboxCheckNow get() = tr("Check Now")
val S.inboxNotifications get() = tr("Notifications")
val S.inboxManageAccount get() = tr("Manage Account…")
val S.inboxSignOut get() = tr("Sign Out")
val S.inboxSignOutAsk get() = tr("Sign out of Watchpost?")
val S.inboxSignOutNote get() = tr(
    "The inbox of this account leaves this phone. Sign in again to get it back.")
val S.inboxCenterSilent get() = tr("The center doesn’t answer")
val S.inboxSignInTitle get() = tr("Sign In to Get Your Inbox")
val S.inboxSignInText get() = tr(
    "Invitations and access that people send you arrive here. Sign in with your email to get your inbox.")
val S.inboxSignIn get() = tr("Sign In")
val S.inboxNothingReceived get() = tr("Nothing Received")
val S.inboxNothingSent get() = tr("Nothing Sent")
val S.inboxNothingReceivedText get() = tr(
    "An invitation to a site or access that someone gives you will appear here.")
val S.inboxNothingSentText get() = tr(
    "Invitations and access you send to people will appear here.")

val S.inboxInvitation get() = tr("Invitation")
val S.inboxAccess get() = tr("Access")
fun S.inboxAccessFrom(who: String) = tr("Access from %1", who)
fun S.inboxAccessFor(who: String) = tr("Access for %1", who)
val S.inboxKindInvitation get() = tr("INVITATION")
val S.inboxKindInvitationSent get() = tr("INVITATION · SENT")
val S.inboxKindAccess get() = tr("ACCESS")
val S.inboxKindAccessSent get() = tr("ACCESS · SENT")
/**
 * The parameter is spelled when_ because when is a Kotlin keyword, and the three values fill %1,
 * %2 and %3 in the order given.
 */
fun S.inboxReceivedLine(from: String, when_: String, until: String) =
    tr("%1 · received %2 · open until %3", from, when_, until)
fun S.inboxSentLine(to: String, when_: String, until: String) =
    tr("%1 · sent %2 · open until %3", to, when_, until)
val S.inboxFactSites get() = tr("Sites")
val S.inboxFactHub get() = tr("Hub")
val S.inboxFactPeriod get() = tr("Access period")
val S.inboxNoEnd get() = tr("No end date")
/**
 * The count is formatted by daysCount before tr sees it, so in English 1 gives "1 day from the day
 * it is given" and 7 gives "7 days from the day it is given".
 */
fun S.inboxDaysFromGiven(days: Int) =
    tr("%1 from the day it is given", S.daysCount(days))
val S.inboxFactGives get() = tr("What it gives")
val S.inboxGivesText get() = tr("Viewing the cameras of the sites through the hub")
val S.inboxFactPasswords get() = tr("Device passwords")
val S.inboxNotTransferred get() = tr("Not transferred")
val S.inboxIncluded get() = tr("Included")
val S.inboxYouTypeThem get() = tr("Not included, you type them")
val S.inboxFactDevices get() = tr("Devices")
val S.inboxFactUntil get() = tr("Access until")
val S.inboxNotForThisPhone get() = tr(
    "This access was sealed before this phone got its key. Ask the sender to send it again.")
val S.inboxUnreadable get() = tr(
    "This envelope can’t be read. Ask the sender to send it again.")
val S.inboxClosedNote get() = tr("Closed envelopes leave the list 30 days after they closed.")
val S.inboxAccept get() = tr("Accept")
val S.inboxDecline get() = tr("Decline")
val S.inboxAddToPhone get() = tr("Add to This Phone…")
val S.inboxAddedTitle get() = tr("Add Access")
val S.inboxSentFrom get() = tr("Sent by")
/**
 * Only delegates to daysCount, so it returns the number together with its word, such as "3 days",
 * and makes no tr call.
 */
fun S.inboxDaysWord(days: Int) = daysCount(days)

/** `N day(s)`, with the Russian endings. */
fun S.daysCount(days: Int): String =
    if (language == Language.Russian) {
        // tail keeps the last two digits because the Russian ending depends on them, since 11 to
        // 14 take "дней" even though their last digit is 1 to 4. Outside Russian only exactly 1 is
        // singular, so 0 and 21 give "0 days" and "21 days".
        val tail = days % 100
        val word =
            when {
                // This test must come before the last-digit tests, so 112 gives tail 12 and
                // "дней", while 21 reaches the next branch as "21 день" and 23 gives "23 дня".
                // Negative counts keep their sign under %, so -1 falls through to "дней".
                tail in 11..14 -> "дней"
                days % 10 == 1 -> "день"
                days % 10 in 2..4 -> "дня"
                else -> "дней"
            }
        "$days $word"
    } else if (days == 1) "1 day"
    else "$days days"

/**
 * The when has no else, so the compiler requires a branch for every Note value and a new value
 * fails to build until it gets a text here; the same holds for inboxStanding below.
 */
fun S.inboxNote(note: Note) = when (note) {
    Note.AcceptInvite -> tr("When you accept, Watchpost tells the sender the key of this phone. They give the access themselves: it arrives here sealed, and the center can’t read it.")
    Note.AddPackage -> tr("Adding puts the devices and the access of the sender into this phone’s registry. You choose what to add before anything changes.")
    Note.Accepted -> tr("You accepted. The sender gives the access when they are ready, and it will arrive here.")
    Note.GrantDue -> tr("They accepted. To give the access, open Watchpost on a computer.")
    Note.Waiting -> tr("Nobody has answered yet. You can take the invitation back until they do.")
}

fun S.inboxStanding(standing: InboxStanding) = when (standing) {
    InboxStanding.New -> tr("New")
    // Accepted and GrantDue show the same label, so a list using only this text cannot tell them
    // apart.
    InboxStanding.Accepted, InboxStanding.GrantDue -> tr("Accepted")
    InboxStanding.Added -> tr("Added")
    InboxStanding.Waiting -> tr("Waiting for a reply")
    InboxStanding.Granted -> tr("Access given")
    // ParcelWaiting gets the short "Waiting", which differs from the longer "Waiting for a reply"
    // of Waiting.
    InboxStanding.ParcelWaiting -> tr("Waiting")
    InboxStanding.ParcelReceived -> tr("Delivered")
    InboxStanding.Declined -> tr("Declined")
    InboxStanding.Revoked -> tr("Taken back")
    InboxStanding.Expired -> tr("Expired")
}

// --- Sign-in: email + code ---

val S.signInEmail get() = tr("Email")
val S.signInCode get() = tr("Code")
val S.signInNews get() = tr("Send me news about Watchpost")
val S.signInNote get() = tr(
    "Your account is your email. The letter with a code is all it takes, there is no password.")
val S.signInSendCode get() = tr("Send Code")
val S.signInAnother get() = tr("Another Address")
/**
 * Whatever string the caller passes is shown back in %1.
 */
fun S.signInCodeSent(address: String) =
    tr("The code was sent to %1. It works for a few minutes.", address)

// --- Errors from the license server ---

val S.inboxUnreachable get() = tr("The center doesn’t answer. Try again in a minute.")
/**
 * signInFailure returns this for every error that is not a LicenseRefused, while inboxRefusal
 * falls back to inboxUnreachable instead.
 */
val S.inboxServerUnreachable get() =
    tr("The license server can’t be reached. Check the internet connection.")

/**
 * BadEmail and MailDomain are merged into one message here, unlike in signInFailure. Any reason
 * not listed falls to else, which shows the server's own text after a prefix or, when that text is
 * empty, the inboxUnreachable message.
 */
fun S.inboxRefusal(refused: LicenseRefused): String = when (refused.reason) {
    LicenseRefusal.SignInRequired -> tr("Sign in to your Watchpost account first.")
    LicenseRefusal.UpdateRequired -> tr("This needs a newer Watchpost. Update the app.")
    LicenseRefusal.BadEmail, LicenseRefusal.MailDomain ->
        tr("This address doesn’t look right. Check it.")
    LicenseRefusal.PermanentEmailNeeded ->
        tr("A throwaway mailbox can’t get an invitation. Use a permanent address.")
    LicenseRefusal.SendToYourself -> tr("That is your own address.")
    // The counts 20 and 50 are fixed in the text and are not read from the refusal.
    LicenseRefusal.TooManyOpenEnvelopes ->
        tr("You have 20 invitations or packages waiting. Wait for answers or revoke some.")
    LicenseRefusal.InboxFull -> tr("That person has 20 envelopes waiting already.")
    LicenseRefusal.TooManyEnvelopesToday ->
        tr("You sent 50 envelopes today. Try again tomorrow.")
    LicenseRefusal.NoInstallations ->
        tr("That person has no Watchpost signed in yet. Ask them to open the app and sign in.")
    LicenseRefusal.LetterSoon ->
        tr("The letter went a few minutes ago. Try again in ten minutes.")
    LicenseRefusal.EnvelopeClosed -> tr("This invitation is closed already.")
    LicenseRefusal.NoSuchEnvelope -> tr("This invitation is gone.")
    LicenseRefusal.TooManyLookups -> tr("Too many lookups this hour. Try again later.")
    LicenseRefusal.MailUnavailable ->
        tr("The center can’t send letters now. Try again in a minute.")
    else ->
        if (refused.text.isEmpty()) inboxUnreachable
        else tr("The center didn’t accept this: %1", refused.text)
}

/** What went wrong in the email+code sign-in. */
fun S.signInFailure(error: Throwable): String = when (error) {
    is LicenseRefused -> when (error.reason) {
        // A LicenseRefused is matched on its reason with sign-in wording, and TooManyLetters and
        // CodeNotValid appear only in this function.
        LicenseRefusal.BadEmail -> tr("This is not an email address.")
        LicenseRefusal.MailDomain ->
            tr("The domain of this address does not take mail. Check the address.")
        LicenseRefusal.PermanentEmailNeeded ->
            tr("A permanent email is needed: this address is of a throwaway mailbox.")
        LicenseRefusal.MailUnavailable ->
            tr("The letter cannot be sent now. Try again in a minute.")
        LicenseRefusal.TooManyLetters ->
            tr("Too many letters were sent lately. Wait a few minutes.")
        // Reasons not listed fall to else, which shows the server's text or, when that text is
        // empty, the refusal's status turned to a string, so %1 is never filled with an empty
        // value.
        LicenseRefusal.CodeNotValid ->
            tr("The code is wrong or out of date. Ask for a new letter.")
        else ->
            tr(
                "The license server refused: %1",
                error.text.ifEmpty { error.status.toString() },
            )
    }
    else -> inboxServerUnreachable
}
