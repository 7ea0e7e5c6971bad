package com.melvinor.watchpost.core

/**
 * The license center answered, but not with what was asked for: any status but 200, or a reply
 * that cannot be read. [text] is the server's own `error` word (empty when it gave none), and
 * [installs] the installations it listed, which an install-limit refusal brings along.
 */
class LicenseRefused(
    val status: Int,
    val text: String,
    val installs: List<LicenseInstallation>,
) : Exception(text.ifEmpty { status.toString() }) {
    /** The known reason behind [text], or null when this build doesn't know the word. */
    val reason: LicenseRefusal? get() = LicenseRefusal.of(text)
}
