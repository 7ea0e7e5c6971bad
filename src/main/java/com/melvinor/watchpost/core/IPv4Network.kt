/*
 * Parses CIDR text into a masked 32-bit address and prefix, then answers membership, overlap and
 * host-remapping questions with bit masks. All parsing and formatting goes through the companion's
 * `number`, `mask` and `text` helpers, and because `invoke` clears host bits, equality compares
 * networks rather than the text they were written as.
 */
package com.melvinor.watchpost.core

import kotlin.math.min

/// An IPv4 network in CIDR form, e.g. "192.168.1.0/24". Parse errors yield null.
class IPv4Network private constructor(val address: UInt, val prefix: Int) {

    fun contains(host: String): Boolean {
        // A host string that fails to parse counts as outside the network.
        return number(host)?.let { it and mask(prefix) == address } ?: false
    }

    /// `host` with its network part replaced by this network's, or null when
    /// `host` isn't an IPv4 address.
    fun mapped(host: String): String? {
        return number(host)?.let {
            text((mask(prefix).inv() and it) or address)
        }
    }

    fun overlaps(other: IPv4Network): Boolean {
        val shortest = min(prefix, other.prefix)
        val mask = mask(shortest)
        return (address and mask) == (other.address and mask)
    }

    override fun equals(other: Any?): Boolean {
        return other is IPv4Network && address == other.address && prefix == other.prefix
    }

    override fun hashCode(): Int {
        return address.hashCode() * 31 + prefix
    }

    override fun toString(): String {
        return text(address) + "/" + prefix
    }

    /// The "address/prefix" form.
    val description: String
        get() = toString()

    companion object {
        operator fun invoke(cidr: String): IPv4Network? {
            val parts = cidr.split("/")
            if (parts.size != 2) {
                return null
            }
            val number = number(parts[0]) ?: return null
            val prefix = parts[1].toIntOrNull()?.takeIf { it in 0..32 } ?: return null
            return IPv4Network(number and mask(prefix), prefix)
        }

        internal fun mask(prefix: Int): UInt {
            // Zero is a special case because a shift of 32 is taken modulo 32 and would leave -1,
            // an all-ones mask.
            return if (prefix == 0) {
                0u
            } else {
                (-1 shl (32 - prefix)).toUInt()
            }
        }

        internal fun number(text: String): UInt? {
            val octets = text.split(".")
            if (octets.size != 4) {
                return null
            }
            var number: UInt = 0u
            for (octet in octets) {
                // Signs and spaces are rejected, but leading zeros pass, so "010" reads as 10.
                if (octet.isEmpty() || octet.length > 3 || octet.any { it !in '0'..'9' }) {
                    return null
                }
                val value = octet.toInt()
                if (value > 255) {
                    return null
                }
                number = (number shl 8) or value.toUInt()
            }
            return number
        }

        internal fun text(number: UInt): String {
            return "${number shr 24}.${number shr 16 and 255u}." +
                "${number shr 8 and 255u}.${number and 255u}"
        }
    }
}
