package com.melvinor.watchpost.core

/**
 * Settings for one stream request; only device, key, user, channel and sub are required.
 */
class HikConnectRequest(
    val device: HikConnectDevice,
    val serverKey: HikConnectServerKey,
    val userID: String,
    val channel: Int,
    val sub: Boolean,
    val window: Pair<String, String>? = null,
    val download: Boolean = false,
    val rate: Int = 1,
    // Optional protocol version override.
    val version: Int? = null,
    // Invoked with the accepted stream type.
    val accepted: ((streamType: Int) -> Unit)? = null,
)
