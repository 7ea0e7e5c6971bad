package com.melvinor.watchpost.core

/** Why the license center said no: the `error` word of a refused reply; `raw` is its wire form. */
enum class LicenseRefusal(val raw: String) {
    SignInRequired("signin-required"),
    UpdateRequired("update-required"),
    InstallLimit("install-limit"),
    NotActive("not-active"),
    Revoked("revoked"),
    Expired("expired"),
    TrialUsed("trial-used"),
    TrialEnded("trial-ended"),
    TooManyTrials("too-many-trials"),
    UnknownPurchaseKey("unknown-purchase-key"),
    NoSuchLicense("no-such-license"),
    BadEmail("bad-email"),
    MailDomain("mail-domain"),
    PermanentEmailNeeded("permanent-email-needed"),
    TooManyLetters("too-many-letters"),
    CodeNotValid("code-not-valid"),
    MailUnavailable("mail-unavailable"),
    SendToYourself("send-to-yourself"),
    TooManyOpenEnvelopes("too-many-open-envelopes"),
    InboxFull("inbox-full"),
    TooManyEnvelopesToday("too-many-envelopes-today"),
    NoInstallations("no-installations"),
    LetterSoon("letter-soon"),
    EnvelopeClosed("envelope-closed"),
    NoSuchEnvelope("no-such-envelope"),
    TooManyLookups("too-many-lookups"),
    BadPushToken("bad-push-token"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive; a word this build doesn't know, an empty one or
         * null gives null.
         */
        fun of(raw: String?): LicenseRefusal? = entries.firstOrNull { it.raw == raw }
    }
}
