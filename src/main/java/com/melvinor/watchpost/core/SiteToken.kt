package com.melvinor.watchpost.core

import kotlin.io.encoding.Base64

/** The access token a site presents to the hub, and its SHA-256 fingerprint. */
object SiteToken {

    /** A random token of 32 bytes in URL-safe Base64. */
    fun generate(): String = Base64.UrlSafe.encode(PlatformRandom.bytes(32))
        .trimEnd('=')

    /** SHA-256 of the token in lowercase hex. */
    fun sha256(token: String): String =
        PlatformDigest.sha256(token.encodeToByteArray()).toHex()
}
