package com.melvinor.watchpost.core

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** Seconds from the Unix epoch to 2001-01-01, the NSDate reference date. */
const val REFERENCE_DATE = 978_307_200.0

/**
 * Null when the value is not a string or is not valid Base64, instead of throwing.
 */
@OptIn(ExperimentalEncodingApi::class)
internal fun JSONValue.base64(): ByteArray? =
    string?.let { runCatching { Base64.decode(it) }.getOrNull() }
