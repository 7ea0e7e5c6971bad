package com.melvinor.watchpost.core

/** Trims tabs, spaces and other horizontal whitespace at both ends; line breaks stay. */
internal fun String.trimSpaces(): String =
    trim { it == '\t' || it.isWhitespace() && it !in "\n\r\u000B\u000C\u0085\u2028\u2029" }
