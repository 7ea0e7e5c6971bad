/*
 * Describes each camera vendor with its display names, protocol, default port and feature flags.
 * Most of these are exhaustive when expressions over the constants, so any new constant must be
 * handled in each of them. The companion's choices filters the constants for a picker by group, by
 * address-based setup and by support.
 */
package com.melvinor.watchpost.core

/** One place per vendor for its protocol, ports and features. */
enum class Vendor(val rawValue: String) {
    Xiongmai("xiongmai"),
    Hikvision("hikvision"),
    Dahua("dahua"),
    Onvif("onvif"),
    HttpCamera("httpCamera"),
    HikConnect("hikConnect"),
    Generic("generic");

    val id: String get() = rawValue

    val brand: String get() = when (this) {
        Xiongmai -> "Xiongmai"
        Hikvision -> "Hikvision"
        Dahua -> "Dahua"
        Onvif -> "ONVIF"
        HttpCamera -> "HTTP camera"
        HikConnect -> "Hik\u2011Connect"
        Generic -> "Network equipment"
    }

    val protocolName: String get() = when (this) {
        Xiongmai -> "DVRIP"
        Hikvision -> "ISAPI"
        Dahua -> "DHIP"
        Onvif -> "ONVIF"
        HttpCamera -> "HTTP"
        HikConnect -> "Hik\u2011Connect"
        Generic -> "HTTP"
    }

    val protocolNote: String? get() = when (this) {
        Onvif -> "Profile S"
        HttpCamera -> "MJPEG"
        else -> null
    }

    val family: List<String> get() = if (this == Hikvision) listOf("HiWatch") else emptyList()

    /**
     * With a note, the title is built from protocol and note, so Onvif gives "ONVIF · Profile S".
     * Without one, it uses brand and protocol, so Hikvision gives "Hikvision · ISAPI".
     */
    val choiceTitle: String get() = protocolNote?.let { "$protocolName \u00b7 $it" } ?: "$brand \u00b7 $protocolName"

    /**
     * Only Xiongmai and HikConnect fetch archive over their own protocol. Every other vendor
     * reports RTSP.
     */
    val archiveTransport: String get() = when (this) {
        Xiongmai, HikConnect -> protocolName
        else -> "RTSP"
    }

    val hasArchive: Boolean get() = when (this) {
        Xiongmai, Hikvision, HikConnect -> true
        Dahua, Onvif, HttpCamera, Generic -> false
    }

    enum class Feature(val rawValue: String) { Archive("archive"), Events("events"), Settings("settings") }

    /**
     * Built from the flags, so Hikvision yields Archive and Events, plus Settings when hasSettings
     * holds.
     */
    val features: Set<Feature>
        get() = buildSet {
            if (hasArchive) add(Feature.Archive)
            if (hasEvents) add(Feature.Events)
            if (hasSettings) add(Feature.Settings)
        }

    val hasEvents: Boolean get() = when (this) {
        Xiongmai, Hikvision -> true
        Dahua, Onvif, HttpCamera, HikConnect, Generic -> false
    }

    val choosesLiveTransport: Boolean get() = this == Xiongmai

    val defaultPort: Int get() = when (this) {
        Xiongmai -> DeviceFingerprint.dvripPort
        Hikvision, Onvif, HttpCamera, Generic -> 80
        Dahua -> DeviceFingerprint.dhipPort
        // HikConnect has no port because it is not reached by address; byAddress is false for it.
        HikConnect -> 0
    }

    /** Whether this vendor can be chosen for a new camera. */
    val isSupported: Boolean get() = this != Dahua && this != Generic

    enum class Group { Manufacturers, Standards }

    val group: Group get() = if (this == Onvif || this == HttpCamera) Group.Standards else Group.Manufacturers

    val byAddress: Boolean get() = this != HikConnect && this != Generic

    /**
     * When editing a Dahua camera, Dahua stays in the Manufacturers list although it is
     * unsupported. Generic and HikConnect never appear because byAddress excludes them.
     */
    companion object {
        /** @p selected keeps a camera's current vendor in its group's list even if it is not supported. */
        fun choices(group: Group, selected: Vendor): List<Vendor> =
            entries.filter { it.group == group && it.byAddress && (it.isSupported || it == selected) }
    }
}
