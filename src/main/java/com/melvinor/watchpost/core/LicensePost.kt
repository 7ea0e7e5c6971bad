package com.melvinor.watchpost.core

/** One POST to the license center, already signed: where it goes, its headers and its body. */
class LicensePost(
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray,
)
