/*
 * Holds key bytes indexed by number; production has a single key, number 1, decoded from Base64
 * text.
 */
package com.melvinor.watchpost.core

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class LicenseKeys(val keys: Map<Int, ByteArray>) {
    companion object {
        @OptIn(ExperimentalEncodingApi::class)
        val production = LicenseKeys(
            keys = mapOf(1 to Base64.decode("vepXzZPx8U1V9Rw0JBzwrNzO78TXT3tWyYNVpJKviQQ="))
        )
    }
}
