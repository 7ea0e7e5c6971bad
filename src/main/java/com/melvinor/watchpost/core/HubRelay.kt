package com.melvinor.watchpost.core

/**
 * One private relay and the device networks it sits in front of.
 * `equals` is value-based, including `networks`.
 */
class HubRelay(
    val host: String,
    val port: Int,
    val token: String,
    certificateSHA256: String? = null,
    networks: List<IPv4Network>
) {
    /** Lowercase hex SHA-256 of the relay's TLS certificate; `null` when none was given.
     * Normalized on entry: lowercased, with everything but hex digits dropped. */
    val certificateSHA256: String? =
        certificateSHA256?.lowercase()?.filter { it.isHexDigit() }

    /** Device networks this relay serves. */
    val networks: List<IPv4Network> = networks

    /** Whether [deviceHost] is a device this relay sits in front of, by its networks. */
    fun serves(deviceHost: String): Boolean = networks.any { it.contains(deviceHost) }

    override fun equals(other: Any?): Boolean {
        if (other !is HubRelay) return false
        return host == other.host && port == other.port && token == other.token &&
            certificateSHA256 == other.certificateSHA256 && networks == other.networks
    }

    /**
     * Built from the same fields as equals, so equal relays hash equally.
     */
    override fun hashCode(): Int = listOf(host, port, token, certificateSHA256, networks).hashCode()

    /**
     * The token and certificate pin are not part of this text.
     */
    override fun toString(): String = "HubRelay($host:$port, $networks)"

    companion object {
        /**
         * The lowercase hex pin inside a scanned relay thumbprint, or null when it isn't one: a bare
         * pin (64 hex characters) passes, an `MD5:aa:bb` fingerprint does not.
         * Tolerant of case, `:` and whitespace.
         */
        fun pin(text: String): String? {
            // "AB:CD:…" with 32 pairs yields 64 hex digits; "MD5:aa:bb" keeps 'M' in
            // everythingElse and fails.
            val hex = text.lowercase().filter { it.isHexDigit() }
            // Nothing left of the input but hex, separators and whitespace, and exactly one digest long.
            val everythingElse = text.filter { !it.isHexDigit() && it != ':' && !it.isWhitespace() }
            return if (hex.length == 64 && everythingElse.isEmpty()) hex else null
        }

        /**
         * ASCII only; other Unicode digits are not taken as hex, both here and in the
         * certificateSHA256 normalization.
         */
        private fun Char.isHexDigit(): Boolean =
            this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
    }
}
