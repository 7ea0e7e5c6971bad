package com.melvinor.watchpost.core

import java.io.IOException

/**
 * Best-effort equipment label for a fingerprinted device.
 *
 * Delegates to [EquipmentGuess.guess] passing in all relevant fields
 * of the fingerprint.
 */
@get:Throws(IOException::class)
val DeviceFingerprint.equipment: EquipmentGuess
    get() {
        return EquipmentGuess.guess(
            openPorts = this.openPorts,
            brand = this.brand,
            model = this.model,
            server = this.server,
            webTitle = this.webTitle,
            realm = this.realm,
            ssh = this.sshBanner,
            hints = this.hints,
            mac = this.mac,
        )
    }

/** A known brand vendor, or any interface other than plain web, marks a video device. */
val DeviceFingerprint.isVideoDevice: Boolean
    get() {
        if (brandVendor != null) return true
        // Every interface kind except Web counts as video, so any kind added to the enum later
        // counts as video too.
        val videoKinds = DeviceFingerprint.Kind.entries.toSet() - DeviceFingerprint.Kind.Web
        return interfaces.any { it.kind in videoKinds }
    }

/**
 * Video sources count directly; otherwise the fingerprint decides, and
 * without one any known camera port does.
 */
val DiscoveredDevice.isVideo: Boolean
    get() {
        if (sources.any {
                it == DiscoveredDevice.Source.Xiongmai || it == DiscoveredDevice.Source.Sadp ||
                    it == DiscoveredDevice.Source.Onvif
            }
        ) return true
        // A fingerprint settles the answer even when it says no; camera ports are then not
        // consulted.
        fingerprint?.let { return it.isVideoDevice }
        // This port check is reached only when there is no fingerprint.
        return openPorts.any { it in DeviceDiscovery.cameraPorts }
    }

/**
 * Uses the fingerprint's guess when there is one, and falls back to
 * [EquipmentGuess.guess] with just the open ports and MAC if the
 * fingerprint is null.
 */
@get:Throws(IOException::class)
val DiscoveredDevice.equipment: EquipmentGuess
    get() = fingerprint?.equipment ?: EquipmentGuess.guess(openPorts = openPorts, mac = mac)
