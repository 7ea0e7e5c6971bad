package com.melvinor.watchpost.core

sealed class RelayAnswer {
    data object Ok : RelayAnswer()

    /** 407 whose refusal header names no known token problem. */
    data object BadToken : RelayAnswer()

    /** 407 with refusal `token-expired`. */
    data object TokenExpired : RelayAnswer()

    /** 407 with refusal `token-revoked`. */
    data object TokenRevoked : RelayAnswer()

    /** 403; [reason] is the first non-empty body line. */
    data class Forbidden(val reason: String) : RelayAnswer()

    /** 429. */
    data object Busy : RelayAnswer()

    /** 502/504. */
    data object DeviceUnreachable : RelayAnswer()

    /**
     * parse never returns this.
     */
    data object Certificate : RelayAnswer()

    /**
     * parse never returns this either.
     */
    data object HubUnreachable : RelayAnswer()

    data class Unexpected(val status: Int) : RelayAnswer()

    /** Short lowercase name of the answer. */
    val text: String
        get() = when (this) {
            Ok -> "ok"
            BadToken -> "badToken"
            TokenExpired -> "tokenExpired"
            TokenRevoked -> "tokenRevoked"
            is Forbidden -> "forbidden(\"$reason\")"
            Busy -> "busy"
            DeviceUnreachable -> "deviceUnreachable"
            Certificate -> "certificate"
            HubUnreachable -> "hubUnreachable"
            is Unexpected -> "unexpected($status)"
        }

    companion object {
        /** Maps a raw HTTP response to an answer; null if there is no valid status line. */
        fun parse(response: String): RelayAnswer? {
            val lines = response.lines()
            // Empty pieces are dropped, so repeated spaces still yield the version and status.
            val statusParts = lines.firstOrNull()?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList()
            if (statusParts.size < 2 || !statusParts[0].startsWith("HTTP/")) return null
            val status = statusParts[1].toIntOrNull() ?: return null

            // Only header lines up to the first blank line are searched; the name matches in any
            // case, but the value must match exactly.
            fun refusalReason(): String? = lines.takeWhile { it.isNotEmpty() }
                .firstOrNull { it.lowercase().startsWith("watchpost-refusal:") }
                ?.substringAfter(":")
                ?.trim()

            return when {
                status in 200..299 -> Ok
                // A missing or unknown refusal value falls back to BadToken.
                status == 407 -> when (refusalReason()) {
                    "token-expired" -> TokenExpired
                    "token-revoked" -> TokenRevoked
                    else -> BadToken
                }
                status == 403 -> {
                    // the reason is the first non-empty body line after the headers
                    val afterHeaders = lines.dropWhile { it.isNotEmpty() }.drop(1)
                    Forbidden(reason = afterHeaders.firstOrNull { it.isNotEmpty() }.orEmpty().trim())
                }
                status == 429 -> Busy
                status == 502 || status == 504 -> DeviceUnreachable
                else -> Unexpected(status)
            }
        }
    }
}
