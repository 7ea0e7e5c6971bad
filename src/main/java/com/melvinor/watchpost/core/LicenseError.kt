/*
 * The ways reading a lease can fail, each an Exception whose message names the case; UnknownKey
 * also carries the root key number that was not found.
 */
package com.melvinor.watchpost.core

sealed class LicenseError(message: String) : Exception(message) {
    data object Malformed : LicenseError("not a lease")

    data class UnknownKey(val number: Int) : LicenseError("unknown root key $number")

    data object BadSignature : LicenseError("bad signature")

    data object OutsideCertificate : LicenseError("lease outside the certificate")

    data object OtherInstall : LicenseError("lease of another installation")

    data object Unsupported : LicenseError("unsupported lease")
}
