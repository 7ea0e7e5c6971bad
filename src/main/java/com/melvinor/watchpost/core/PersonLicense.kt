/*
 * Turns a JSON value into a license record and decides whether that record is still usable at a
 * given time. The factory returns null as soon as any field it reads has the wrong type. Optional
 * fields that are absent fall back to defaults. A single unparseable installation rejects the
 * whole record.
 */
package com.melvinor.watchpost.core

/**
 * A license record as parsed from JSON, with its installations.
 */
data class PersonLicense(
    val license: String,
    val edition: String,
    val features: List<String>,
    val limits: Map<String, Int>,
    val expires: Double?,
    val maxInstalls: Int,
    val revoked: Boolean,
    val installs: List<LicenseInstallation>
) {
    /** Usable while not revoked and not yet expired. */
    fun isUsable(now: Double): Boolean = !revoked && (expires == null || now < expires)

    companion object {
        fun of(json: JSONValue): PersonLicense? {
            val license = json["license"]?.string ?: return null
            // The return null inside let is non-local because let is inline, so it exits of
            // entirely rather than just the lambda.
            val edition = json.present("edition")?.let { it.string ?: return null } ?: ""
            val features = json.present("features")?.let { value ->
                (value.array ?: return null).map { it.string ?: return null }
            } ?: emptyList()
            val limits = json.present("limits")?.let { value ->
                (value.obj ?: return null).mapValues { it.value.int ?: return null }
            } ?: emptyMap()
            // A missing expires stays null, which isUsable treats as never expiring.
            return PersonLicense(
                license = license,
                edition = edition,
                features = features,
                limits = limits,
                expires = json.present("expires")?.let { it.double ?: return null },
                maxInstalls = json.present("maxInstalls")?.let { it.int ?: return null } ?: 1,
                revoked = json.present("revoked")?.let { it.bool ?: return null } ?: false,
                installs = json.present("installs")?.let { value ->
                    (value.array ?: return null).map { LicenseInstallation.of(it) ?: return null }
                } ?: emptyList()
            )
        }
    }
}
