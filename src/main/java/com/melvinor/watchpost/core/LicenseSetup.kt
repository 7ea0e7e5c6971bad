package com.melvinor.watchpost.core

/**
 * Where the license center is and which root keys a lease must chain to. Licensing is enforced
 * exactly when there is a key to check a lease against; with an empty key ring nothing is gated.
 */
data class LicenseSetup(
    /** The center's base URL; null when this build has none. */
    val server: String?,
    val keys: LicenseKeys,
) {
    val enforced: Boolean get() = keys.keys.isNotEmpty()
}
