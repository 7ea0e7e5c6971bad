package com.melvinor.watchpost.core

import kotlin.comparisons.compareBy
import kotlin.comparisons.thenByDescending

/**
 * Sanity checks and sequence logic for batch editing.
 */
object BatchEntry {

    /** The problem with each non-blank row, keyed by row id. */
    fun issues(
        rows: List<BatchRow>,
        defaults: BatchDefaults,
        registry: List<Pair<String, RegistryAddress>>,
        direct: Boolean,
        network: String?,
    ): Map<String, BatchIssue> {
        val issues = mutableMapOf<String, BatchIssue>()
        val seen = mutableListOf<Pair<Int, RegistryAddress>>()
        // Row numbers are index + 1 over all rows, so blank rows still take a number.
        rows.forEachIndexed { index, row ->
            if (row.isBlank) return@forEachIndexed
            val item = defaults.resolve(row)
            if (item.host.isEmpty()) {
                issues[row.id] = BatchIssue.NoAddress
                return@forEachIndexed
            }
            if (!isAddress(item.host)) {
                issues[row.id] = BatchIssue.BadAddress
                return@forEachIndexed
            }
            val address = RegistryAddress(item.host, item.access.port, false, item.site, direct)

            // Only included rows count as earlier entries that later rows can repeat.
            seen.firstOrNull { DeviceRegistry.isSameDevice(it.second, address) }?.let {
                // One issue per row: the first failing check wins, so a repeat of an earlier row
                // is never also reported as InRegistry.
                issues[row.id] = BatchIssue.SameAs(it.first)
                return@forEachIndexed
            }
            if (row.included) seen.add(index + 1 to address)

            registry.firstOrNull { DeviceRegistry.isSameDevice(it.second, address) }?.let {
                issues[row.id] = BatchIssue.InRegistry(it.first)
                return@forEachIndexed
            }
            if (network != null) {
                val range = IPv4Network(network)
                // Only numeric IPv4 hosts are checked; hostnames and an unparsable network string
                // raise nothing. No return is needed because this check comes last.
                if (range != null && IPv4Network.number(item.host) != null && !range.contains(item.host)) {
                    issues[row.id] = BatchIssue.OutsideNetwork(network)
                }
            }
        }
        return issues
    }

    /** Rough validation: dotted IPv4 or a hostname. Precision is not the point here. */
    fun isAddress(text: String): Boolean {
        val host = text.trimSpaces()
        if (host.isEmpty()) return false
        // Text of only digits and dots must parse as IPv4, so "1.2.3" is rejected rather than
        // taken as a hostname.
        if (host.all { it in '0'..'9' || it == '.' }) return IPv4Network.number(host) != null
        return host.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '.' || it == '-' }
            && !host.startsWith(".") && !host.endsWith(".") && !host.startsWith("-")
    }

    /**
     * The site's stored subnet if valid, else the /24 shared by at least three and more
     * than half of the given addresses.
     */
    fun siteNetwork(lan: String?, hosts: List<String>): String? {
        if (lan != null && IPv4Network(lan) != null) return lan
        val prefixes = hosts.mapNotNull { IPv4Network.number(it)?.and(0xFFFF_FF00u.toUInt()) }
        val best = prefixes.groupingBy { it }.eachCount().entries
            .maxWithOrNull(compareBy<Map.Entry<UInt, Int>> { it.value }.thenByDescending { it.key }) ?: return null
        val (network, count) = best
        // Three of five passes (6 > 5); three of six fails (6 <= 6).
        if (count < 3 || count * 2 <= prefixes.size) return null
        return "${IPv4Network.text(network)}/24"
    }

    /** The next device in a sequence: same class, host + 1, name with the number bumped. */
    fun next(row: BatchRow): BatchRow = BatchRow(
        type = row.type,
        name = incremented(row.name),
        host = IPv4Network.number(row.host)?.takeIf { it and 0xFFu < 254u }?.let { IPv4Network.text(it + 1u) }.orEmpty(),
        access = row.access,
        user = row.user,
        password = row.password,
    )

    /**
     * The text with its last run of digits bumped by one, zero padding preserved.
     * The number may widen ("PLC-9" → "PLC-10").
     */
    fun incremented(text: String): String {
        val match = lastNumber.find(text) ?: return text
        // Digit runs too long for Long, or at its maximum, leave the text unchanged.
        val number = match.value.toLongOrNull()?.takeIf { it < Long.MAX_VALUE } ?: return text
        val bumped = (number + 1).toString().padStart(match.value.length, '0')
        return text.replaceRange(match.range, bumped)
    }

    /**
     * The row number of the first refused item with the same vendor and login;
     * equipment is never skipped.
     */
    fun skippedCheck(item: BatchItem, refused: List<Pair<Int, BatchItem>>): Int? {
        if (item.type.isEquipment) return null
        return refused.firstOrNull {
            it.second.type.vendor == item.type.vendor &&
                it.second.user == item.user && it.second.password == item.password
        }?.first
    }

    /**
     * Matches the last run of digits: in "A1-B22x" it matches "22".
     */
    private val lastNumber = Regex("[0-9]+(?=[^0-9]*$)")
}

/** Trims tabs, spaces and other horizontal whitespace at both ends; line breaks stay. */
internal fun String.trimSpaces(): String =
    trim { it == '\t' || it.isWhitespace() && it !in "\n\r\u000B\u000C\u0085\u2028\u2029" }
