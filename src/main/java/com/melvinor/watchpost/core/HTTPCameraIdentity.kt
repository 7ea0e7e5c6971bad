/*
 * Builds a camera DeviceInfo from the key-value text of a camera's info page, read through
 * DeviceFingerprint.keyValues.
 */
package com.melvinor.watchpost.core

object HTTPCameraIdentity {
    /** Parses a key-value info page into a ``DeviceInfo``; null if no model. */
    fun parse(text: String): DeviceInfo? {
        val info = DeviceFingerprint.keyValues(text)
        val model = info["model"]?.takeIf { it.isNotEmpty() } ?: return null
        // Version and build are joined into the firmware string, with empty parts dropped: version
        // 1.2 and build 7 give "1.2 build 7".
        val details = listOfNotNull(info["version"], info["build"]?.takeIf { it.isNotEmpty() }?.let { "build $it" })
            .filter { it.isNotEmpty() }
        // The serial is the MAC address without colons, uppercased, and is empty if the page has
        // no MAC.
        return DeviceInfo(
            kind = DeviceInfo.Kind.Camera,
            model = model,
            serial = (info["macaddr"] ?: "").replace(":", "").uppercase(),
            firmware = details.joinToString(" "),
            name = info["name"]?.takeIf { it.isNotEmpty() },
            brand = info["brand"]?.takeIf { it.isNotEmpty() },
        )
    }
}
