package com.melvinor.watchpost.core

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/** An installed lease, verified and opened. */
data class LicenseLease(
    val rootNumber: Int,
    val license: String,
    val customer: String,
    val edition: String,
    val limits: Map<String, Int>,
    val features: Set<String>,
    /// End of the updates period; null when the lease does not limit updates.
    val updatesUntil: Double?,
    val issued: Double,
    val expires: Double,
    val refreshBefore: Double,
    val install: String,
    val mode: LicenseLeaseMode,
) {

    fun limit(name: String): Int? = limits[name]

    /// Whether the lease names the feature and, when both dates are known, `since` lies within the updates period.
    fun opens(feature: LicenseFeature, since: Double?) =
        feature.raw in features &&
            run {
                val until = updatesUntil
                // When either date is unknown, naming the feature is enough.
                if (since == null || until == null) true else since <= until
            }

    /// The updates period at `now`, with the whole days left; null when updates are not limited.
    fun updates(now: Double): UpdatesState? {
        val until = updatesUntil ?: return null
        // Days round up: 90,000 seconds left gives 2.
        return if (now >= until) UpdatesState.Ended(until) else UpdatesState.Running(until, Math.max(0.0, ceil((until - now) / 86_400.0)).toInt())
    }

    /// Where the lease stands in its term at `now`.
    fun state(now: Double) = when {
        // Expiry is checked first, so when refreshBefore equals expires the lease reads Expired.
        now >= expires -> LicenseLeaseState.Expired
        now >= refreshBefore -> LicenseLeaseState.RefreshDue
        else -> LicenseLeaseState.Active
    }

    companion object {

        /// Parses and verifies a lease text for this install; failures are thrown as LicenseError.
        fun open(text: String, keys: LicenseKeys, install: String): LicenseLease {
            val parts = text.trim().split(".")
            if (parts.size != 6 || parts[0] != "WPL1") throw LicenseError.Malformed
            // The root number must be written in plain decimal, so "07" or "+7" is rejected and
            // the root-signed text names exactly one key.
            val root = parts[1].toIntOrNull()?.takeIf { it >= 0 && it.toString() == parts[1] } ?: throw LicenseError.Malformed
            val certificate = base64URLDecode(parts[2])
            val signature = base64URLDecode(parts[3])
            val payload = base64URLDecode(parts[4])
            val issuerSignature = base64URLDecode(parts[5])
            // Ed25519 signatures are always 64 bytes, so any other length is malformed rather than
            // a bad signature.
            if (payload == null || signature == null || certificate == null || issuerSignature == null || signature.size != 64 || issuerSignature.size != 64) {
                throw LicenseError.Malformed
            }
            val rootKey = keys.keys[root] ?: throw LicenseError.UnknownKey(root)
            // The root key signs the certificate together with the root number, as written in the
            // lease text.
            if (!PlatformEd25519.verify(rootKey, signature, "WPC1.${parts[1]}.${parts[2]}".encodeToByteArray())) throw LicenseError.BadSignature
            val cert = JSONValue.parse(certificate)?.takeIf { it.obj != null } ?: throw LicenseError.Malformed
            val format = cert.long("format")
            val kind = cert["kind"]?.string
            val scope = cert["key"]?.string
            val issued = cert.long("issued")
            val expires = cert.long("expires")
            if (format == null || kind == null || scope == null || issued == null || expires == null) {
                throw LicenseError.Malformed
            }
            // Only format 1 server certificates are accepted.
            if (format != 1L || kind != "server") throw LicenseError.Unsupported
            val scopeKey = base64URLDecode(scope)
            // An Ed25519 public key is 32 bytes.
            if (issued >= expires || scopeKey == null || scopeKey.size != 32) throw LicenseError.Malformed
            // The server key signs everything before the last dot.
            val signedPrefix = text.trim().substring(0, text.trim().lastIndexOf('.')).encodeToByteArray()
            if (!PlatformEd25519.verify(scopeKey, issuerSignature, signedPrefix)) throw LicenseError.BadSignature
            val leaseValue = JSONValue.parse(payload)?.takeIf { it.obj != null } ?: throw LicenseError.Malformed
            val leaseFormat = leaseValue.long("format")
            val leaseKind = leaseValue["kind"]?.string
            val lease = leaseValue["license"]?.string
            val customer = leaseValue["customer"]?.string
            val edition = leaseValue["edition"]?.string
            val leaseIssued = leaseValue.long("issued")
            val leaseExpires = leaseValue.long("expires")
            val refreshBefore = leaseValue.long("refreshBefore")
            val lisence = leaseValue["install"]?.string
            if (leaseFormat == null || leaseKind == null || lease == null || customer == null || edition == null ||
                leaseIssued == null || leaseExpires == null || refreshBefore == null || lisence == null
            ) {
                throw LicenseError.Malformed
            }
            val limits = leaseValue.present("limits")?.let { value ->
                value.obj?.entries?.associate { (key, item) -> key to (item.whole()?.toInt() ?: throw LicenseError.Malformed) }
                    ?: throw LicenseError.Malformed
            } ?: emptyMap()
            val features = leaseValue.present("features")?.let { value ->
                value.array?.map { it.string ?: throw LicenseError.Malformed }?.toSet() ?: throw LicenseError.Malformed
            } ?: emptySet()
            // A missing field means updates are not limited; a present one that is not whole is
            // malformed.
            val until = leaseValue.present("updatesUntil")?.let { it.whole() ?: throw LicenseError.Malformed }
            // A missing mode becomes "", which LicenseLeaseMode.of turns into Bought.
            val mode = leaseValue.present("mode")?.let { it.string ?: throw LicenseError.Malformed } ?: ""
            // This runs after the optional fields are read, so a bad optional field throws
            // Malformed before an unsupported format is reported.
            if (leaseFormat != 1L || leaseKind != "lease") throw LicenseError.Unsupported
            // The license must be named and the dates ordered: issued < expires, issued <= refreshBefore <= expires.
            if (lease.isEmpty() || leaseIssued >= leaseExpires || leaseIssued > refreshBefore || refreshBefore > leaseExpires) {
                throw LicenseError.Malformed
            }
            // The lease term must lie within the certificate's.
            if (leaseIssued < issued || leaseExpires > expires) throw LicenseError.OutsideCertificate
            // The lease must be for this install.
            if (lisence != install) throw LicenseError.OtherInstall
            return LicenseLease(root, lease, customer, edition, limits, features, until?.toDouble(), leaseIssued.toDouble(), leaseExpires.toDouble(), refreshBefore.toDouble(), lisence, LicenseLeaseMode.of(mode))
        }

        /// The whole number stored under `key`, or null.
        private fun JSONValue.long(key: String) = get(key)?.whole()

        /**
         * Fractions are rejected, and so is any size from 9e15 up, which keeps values below 2^53
         * where a Double is exact: 1.5 and 1e16 give null.
         */
        private fun JSONValue.whole(): Long? = double?.takeIf { it == floor(it) && abs(it) < 9e15 }?.toLong()
    }
}
