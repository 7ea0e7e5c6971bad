package com.melvinor.watchpost.core

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * A backup file offered in an exchange, with its date and optional folder.
 *
 * [date] is held as UNIX seconds; the JSON carries seconds since 2001-01-01 (Apple's reference date).
 */
class ExchangeSnapshot(
    /** UNIX seconds. */
    val date: Double,
    /** Optional folder name; `null` when absent. */
    val backupFolder: String? = null,
    /** The raw backup file bytes. */
    val content: ByteArray,
) {
    /** Which backups are offered. */
    enum class Scope(val rawValue: String) {
        Latest("latest"),
        Manual("manual"),
        All("all"),
        ;

        /**
         * The indices to offer from [history] (date, manual flag): all of them, the manual ones, or
         * the newest manual one. A scope that selects nothing offers nothing.
         */
        fun pick(history: List<Pair<Double, Boolean>>): List<Int> = when (this) {
            All -> history.indices.toList()
            Manual -> history.indices.filter { history[it].second }
            // Picks the manual entry with the greatest date, or nothing when none is manual.
            Latest -> history.indices.filter { history[it].second }.maxByOrNull { history[it].first }?.let(::listOf).orEmpty()
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    val json: JSONValue get() = JSONValue.compact(
        "date" to date - REFERENCE_DATE,
        "backupFolder" to backupFolder,
        "content" to Base64.encode(content),
    )

    /**
     * Arrays compare by identity, so content is compared element by element.
     */
    override fun equals(other: Any?): Boolean =
        other is ExchangeSnapshot && other.date == date && other.backupFolder == backupFolder && other.content.contentEquals(content)

    override fun hashCode(): Int = 31 * (31 * date.hashCode() + (backupFolder?.hashCode() ?: 0)) + content.contentHashCode()

    companion object {
        fun of(json: JSONValue): ExchangeSnapshot? {
            val date = json.get("date")?.double?.let { it + REFERENCE_DATE } ?: return null
            // A backupFolder that is present but not a string rejects the whole snapshot. It is
            // not just dropped.
            val folder = json.present("backupFolder")?.let { it.string ?: return null }
            val content = json.get("content")?.base64() ?: return null
            return ExchangeSnapshot(date, folder, content)
        }
    }
}
