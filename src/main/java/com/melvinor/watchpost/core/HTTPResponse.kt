package com.melvinor.watchpost.core

/**
 * One answer read by [HTTPClient]: the status, the headers (names lower-cased) and the whole body.
 */
class HTTPResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
)
