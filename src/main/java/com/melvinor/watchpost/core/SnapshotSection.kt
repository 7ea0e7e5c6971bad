/*
 * Maps a settings block name to a logical section, picking one of three matching schemes from the
 * vendor's settings dialect. Each scheme checks its rules in order and returns the first match,
 * with Other as the fallback. The order of the enum entries is the order in which
 * SnapshotComparison.sections lists sections.
 */
package com.melvinor.watchpost.core

/**
 * Logical groups for configuration snapshots and their diffs.
 */
enum class SnapshotSection(val rawValue: String, val title: String) {
    /**
     * Moving an entry changes where its section appears in comparisons, since sections are listed
     * in declaration order.
     */
    Time("time", "Date and time"),
    System("system", "System"),
    Channels("channels", "Channels"),
    Record("record", "Recording"),
    Encoding("encoding", "Encoding"),
    Image("image", "Image and OSD"),
    Events("events", "Events"),
    Services("services", "Network services"),
    Address("address", "Address and ports"),
    Users("users", "Users"),
    Other("other", "Other");

    /** Sections holding the most dangerous settings: addresses and users. */
    val isRisky: Boolean get() = this == Address || this == Users

    companion object {
        /**
         * A vendor with no settings dialect uses the Xiongmai rules.
         */
        fun of(block: String, vendor: Vendor): SnapshotSection = when (vendor.settingsDialect) {
            SettingsDialect.Hikvision -> hikvision(block)
            SettingsDialect.Onvif -> onvif(block)
            SettingsDialect.Xiongmai, null -> xiongmai(block)
        }

        /**
         * For example, "NetWork.[0].NetCommon" splits into "NetWork", "[0]" and "NetCommon", drops
         * the marker, and matches ADDRESS_KEYS as "NetWork.NetCommon".
         */
        private fun xiongmai(block: String): SnapshotSection {
            // Drop empty segments and list markers such as "[0]", so indexed blocks map like
            // their plain names.
            val key = block.split('.')
                .filter { it.isNotEmpty() && !it.startsWith("[") }
                .joinToString(".")
            // The exact-name sets must come before the prefix checks. Otherwise
            // "NetWork.NetCommon" and "NetWork.NetNTP" would fall into Services through the
            // "NetWork." prefix instead of reaching Address and Time.
            return when {
                key in IMAGE_KEYS -> Image
                key in ADDRESS_KEYS -> Address
                key in ENCODING_KEYS -> Encoding
                key in RECORD_KEYS -> Record
                key in CHANNELS_KEYS -> Channels
                key in TIME_KEYS -> Time
                // "Storage.Snapshot" is caught earlier by RECORD_KEYS, so only other
                // Storage.Storage blocks reach Events here.
                key.startsWith("Detect.") || key.startsWith("Alarm.") || key.startsWith("Storage.Storage") -> Events
                key.startsWith("NetWork.") -> Services
                key.startsWith("General.") || key.startsWith("Uart.") || key.startsWith("fVideo.") -> System
                else -> Other
            }
        }

        private fun onvif(block: String): SnapshotSection = when {
            block.startsWith("media/") -> Encoding
            block.startsWith("imaging/") -> Image
            block == "device/NetworkInterfaces" || block == "device/NetworkDefaultGateway" -> Address
            block == "device/NetworkProtocols" || block == "device/DNS" -> Services
            block == "device/Users" -> Users
            block == "device/SystemDateAndTime" || block == "device/NTP" -> Time
            block == "device/Scopes" || block == "device/Hostname" || block == "device/DeviceInformation" ||
                block == "device/ServiceCapabilities" -> System
            else -> Other
        }

        private fun hikvision(block: String): SnapshotSection = when {
            // These two exact names are checked first. This sends the interfaces block to Address
            // while every other "System/Network/" block goes to Services.
            block == "System/Network/interfaces" || block == "Security/adminAccesses" -> Address
            block.startsWith("System/Network/") -> Services
            block.startsWith("Security/users") -> Users
            block.startsWith("System/time") -> Time
            block.startsWith("ContentMgmt/InputProxy") -> Channels
            block.startsWith("ContentMgmt/record") -> Record
            block.startsWith("Streaming/") -> Encoding
            // The suffix checks run before the Image rule. So a "System/Video/" block ending in
            // "/motionDetection" counts as Events, not Image.
            block.startsWith("Event/") || block.startsWith("Smart/") || block.endsWith("/motionDetection") ||
                block.endsWith("/tamperDetection") -> Events
            block.startsWith("Image/") || block.startsWith("System/Video/") -> Image
            // This general prefix must stay last among the "System/" rules so that it doesn't hide
            // the more specific ones above it.
            block.startsWith("System/") -> System
            else -> Other
        }

        /**
         * These names are compared with the normalized key, after list markers and empty segments
         * are removed.
         */
        private val TIME_KEYS: Set<String> = setOf("General.Location", "NetWork.NetNTP", "System.TimeZone")

        private val IMAGE_KEYS: Set<String> = setOf("AVEnc.VideoWidget", "Camera.Param", "Camera.ParamEx")

        private val ENCODING_KEYS: Set<String> =
            setOf("AVEnc.EncodeStaticParam", "AVEnc.SmartH264V2", "NetUse.DigitalEncode", "Simplify.Encode")

        private val RECORD_KEYS: Set<String> = setOf("ExtRecord", "Record", "Storage.Snapshot")

        private val CHANNELS_KEYS: Set<String> = setOf("ChannelTitle", "NetWork.ChnMode", "NetWork.RemoteDeviceV3")

        private val ADDRESS_KEYS: Set<String> = setOf(
            "NetWork.NetCommon",
            "NetWork.NetDHCP",
            "NetWork.NetDNS",
            "NetWork.IPAdaptive",
            "NetWork.Net3G",
            "NetWork.PPPoE",
            "NetWork.Wifi",
        )
    }
}
