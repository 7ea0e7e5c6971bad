/*
 * A registry record's site, live flag, texts and kind; the kind defaults to Camera.
 */
package com.melvinor.watchpost.core

data class RegistryEntry(
    val siteID: String?,
    val inLive: Boolean,
    val texts: List<String>,
    val hasSnapshot: Boolean = false,
    val accountID: String? = null,
    val kind: DeviceKind = DeviceKind.Camera,
)
