/*
 * precomposed returns NFC text; folded decomposes to NFD, strips nonspacing marks and lowercases,
 * so É becomes e.
 */
package com.melvinor.watchpost.core

import java.text.Normalizer

object PlatformText {
    private val marks = Regex("\\p{Mn}+")

    fun precomposed(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC)

    fun folded(text: String): String =
        marks.replace(Normalizer.normalize(text, Normalizer.Form.NFD), "").lowercase()
}
