package com.melvinor.watchpost.core

/**
 * An address and port, whether it is a cloud relay, the site it belongs to
 * (or null) and whether it is reached directly.
 */
data class RegistryAddress(
    val host: String,
    val port: Int,
    val cloud: Boolean = false,
    val site: String?,
    val direct: Boolean,
)
