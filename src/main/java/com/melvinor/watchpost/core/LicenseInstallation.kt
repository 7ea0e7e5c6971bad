/*
 * An installation entry with a fingerprint, a name and two times held as Doubles. of builds one
 * from JSON and returns null when fingerprint is missing or not text, or when activated or seen is
 * missing or not a number.
 */
package com.melvinor.watchpost.core

data class LicenseInstallation(
    val fingerprint: String,
    val name: String,
    val activated: Double,
    val seen: Double,
) {
    companion object {
        fun of(json: JSONValue): LicenseInstallation? {
            val fingerprint = json["fingerprint"]?.string ?: return null
            // an absent name is allowed, a present one must be a string
            val name = json.present("name")?.let { it.string ?: return null } ?: ""
            // Only JSON numbers are read here, so a time written as text, such as "5", makes the
            // whole entry null.
            val activated = json["activated"]?.double ?: return null
            val seen = json["seen"]?.double ?: return null
            return LicenseInstallation(
                fingerprint = fingerprint, name = name,
                activated = activated, seen = seen
            )
        }
    }
}
