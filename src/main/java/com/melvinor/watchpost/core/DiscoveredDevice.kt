package com.melvinor.watchpost.core

data class DiscoveredDevice(
    val host: String,

    /** Which sweeps confirmed this device. */
    var sources: Set<Source> = emptySet(),

    /** Name of the network interface this device was first reached on. */
    var interfaceName: String? = null,

    /** Whether the device was reached on the interface's own subnet. */
    var sameSubnet: Boolean = true,

    // Populated by the Xiongmai sweep (DVRIP login):
    var channels: Int? = null,
    var serial: String? = null,

    // Populated by the Hikvision SADP sweep:
    var mac: String? = null,
    var dvripPort: Int? = null,
    var httpPort: Int? = null,
    var sadpModel: String? = null,
    var activated: Boolean? = null,

    // Populated by the ONVIF WS-Discovery sweep:
    var onvifURL: String? = null,
    var onvifName: String? = null,
    var onvifHardware: String? = null,

    // Populated by the probe sweep, which reads back what the host returned.
    var fingerprint: DeviceFingerprint? = null,
    var ports: List<Int> = emptyList(),
) {
    val id: String get() = host

    private companion object {
        /** Which sweeps speak a vendor protocol. Port-only answers and unidentifying
         *  evidence (SSDP, mDNS) are not among them. */
        val vendorQueries: Set<Source> = setOf(Source.Xiongmai, Source.Sadp, Source.Onvif)
    }

    enum class Source(val rawValue: String) {
        Xiongmai("xiongmai"),
        Sadp("sadp"),
        Onvif("onvif"),
        Ports("ports"),

        /** A UPnP answer. Used to learn who this device is, never to add it. */
        Ssdp("ssdp"),

        /** An mDNS answer. Used for the same reason. */
        Mdns("mdns")
    }

    /** The brand to expect. Xiongmai and SADP answers each name their vendor. Otherwise the
     *  brand is read off the ONVIF name or hardware, then the fingerprint. */
    val vendor: Vendor
        get() {
            // Xiongmai is checked before SADP, so a device confirmed by both reports Xiongmai.
            if (sources.contains(Source.Xiongmai)) return Vendor.Xiongmai
            if (sources.contains(Source.Sadp)) return Vendor.Hikvision

            val names = listOfNotNull(onvifName, onvifHardware).map { it.lowercase() }
            // Matching is on lowercase text, so "DS-2CD…" matches the "ds-" prefix.
            if (names.any { it.contains("hikvision") || it.startsWith("ds-") }) return Vendor.Hikvision
            if (names.any { it.contains("dahua") || it.startsWith("dh-") }) return Vendor.Dahua

            // A device that answered ONVIF but named no brand is treated as ONVIF.
            if (sources.contains(Source.Onvif)) return Vendor.Onvif

            // Otherwise the vendor named by the probe sweep's fingerprint.
            fingerprint?.brandVendor?.let { return it }

            // With no brand anywhere, the fingerprint's connection protocol decides, and ONVIF is
            // the fallback when there is no fingerprint.
            return fingerprint?.getConnectAs() ?: Vendor.Onvif
        }

    /** Whether this hardware is one the app can drive. */
    val support: Support
        get() {
            // The two registry sweeps speak the vendor's own protocol.
            if (sources.contains(Source.Xiongmai) || sources.contains(Source.Sadp)) {
                return Support.Full
            }
            if (sources.contains(Source.Onvif)) {
                // An ONVIF answer that names no known brand resolves to Vendor.Onvif and so is
                // only Partial.
                return if (vendor.isSupported && vendor != Vendor.Onvif) {
                    Support.Full
                } else {
                    Support.Partial
                }
            }
            // Without a registry answer or a fingerprint nothing is known.
            val fingerprint = fingerprint ?: return Support.Unidentified
            return when (fingerprint.support) {
                DeviceFingerprint.Support.Full -> Support.Full
                DeviceFingerprint.Support.Partial -> Support.Partial
                DeviceFingerprint.Support.Unsupported -> Support.Unsupported
            }
        }

    /** The protocol this device is added under, or null when it cannot be. */
    val addAs: Vendor?
        get() = when (support) {
            Support.Full -> {
                // Ports, SSDP and mDNS are not vendor queries. A Full device known only through
                // them is added as the fingerprint says, which may be null.
                if (sources.any { it in vendorQueries }) vendor else fingerprint?.getConnectAs()
            }
            Support.Partial -> when {
                sources.contains(Source.Onvif) -> Vendor.Onvif

                // Otherwise the protocol the fingerprint connects as.
                fingerprint?.getConnectAs() != null -> fingerprint?.getConnectAs()

                else -> Vendor.Onvif
            }
            Support.Unsupported, Support.Unidentified -> null
        }

    /** Whether this device speaks ONVIF, whichever sweeps say so. */
    val speaksONVIF: Boolean
        get() = sources.contains(Source.Onvif) || fingerprint?.interfaceOf(DeviceFingerprint.Kind.Onvif)?.confirmed == true

    /** Every protocol worth offering for this device: the one it is added as first, then
     *  ONVIF if the device speaks it. */
    val addOptions: List<Vendor>
        get() = buildList {
            addAs?.let { add(it) }
            // The check stops ONVIF from being offered twice when it is already the addAs choice.
            if (speaksONVIF && Vendor.Onvif !in this) add(Vendor.Onvif)
        }

    /** The protocol to add this camera under, given what the user chose last time.
     *  Never forces a choice that is not on offer. */
    fun addProtocol(preferring: Vendor?): Vendor? {
        // A preference can be honoured even when addAs is null. For example, an Unsupported device
        // that speaks ONVIF still returns Onvif if ONVIF was chosen before.
        if (preferring != null && preferring in addOptions) return preferring
        return addAs
    }

    enum class Support { Full, Partial, Unsupported, Unidentified }

    /** What a partial device lacks, read off the protocol it is added as. Empty unless the
     *  device is partial and has a protocol to add it as. */
    val missing: List<Vendor.Feature>
        get() {
            val chosen = addAs
            if (support != Support.Partial || chosen == null) return emptyList()
            // This lists every feature the chosen protocol lacks. The result is empty for Full
            // devices even if their protocol lacks features.
            return Vendor.Feature.entries.filterNot { it in chosen.features }
        }

    /** The brand to show. When the vendor is not a manufacturer, it comes from the
     *  fingerprint or the MAC's vendor prefix. */
    val brand: String?
        get() {
            if (sources.contains(Source.Xiongmai) || sources.contains(Source.Sadp)) {
                return vendor.brand
            }
            // The protocol's own name says nothing about who made the camera, so look past it.
            if (vendor.group != Vendor.Group.Manufacturers) {
                // The MAC prefix is consulted only when the fingerprint names no brand.
                return fingerprint?.brand ?: mac?.let(CameraOUI::brand)
            }
            return vendor.brand
        }

    /** The ports found open: the fingerprint's reading if there is one, else [ports]. */
    val openPorts: List<Int>
        get() = fingerprint?.openPorts ?: ports

    /** The port to connect on for the device's own vendor. */
    val port: Int get() = port(vendor)

    /**
     * The port this device answers on for a given protocol, otherwise that protocol's default.
     */
    fun port(chosen: Vendor): Int = when (chosen) {
        Vendor.Xiongmai -> dvripPort
            ?: fingerprint?.port(Vendor.Xiongmai)
            ?: Vendor.Xiongmai.defaultPort
        // The HTTP port, then the ONVIF address's port for a Hikvision, then the fingerprint's.
        Vendor.Hikvision -> httpPort
            ?: onvifPort.takeIf { vendor == Vendor.Hikvision }
            ?: fingerprint?.port(Vendor.Hikvision)
            ?: Vendor.Hikvision.defaultPort
        // Dahua always uses its default port.
        Vendor.Dahua -> Vendor.Dahua.defaultPort
        Vendor.Onvif -> onvifPort
            ?: fingerprint?.port(Vendor.Onvif)
            ?: Vendor.Onvif.defaultPort
        Vendor.HttpCamera -> fingerprint?.port(Vendor.HttpCamera)
            ?: Vendor.HttpCamera.defaultPort
        // No port applies to Hik-Connect.
        Vendor.HikConnect -> 0
        Vendor.Generic -> Vendor.Generic.defaultPort
    }

    val kind: DeviceInfo.Kind? get() {
        // Channel count from the DVRIP login wins over the fingerprint's. With neither, the kind
        // is unknown.
        val reported = channels ?: fingerprint?.channels ?: return null
        // Only a count above one means a recorder. A count of 1, or even 0, reads as a camera.
        return if (reported > 1) DeviceInfo.Kind.Recorder else DeviceInfo.Kind.Camera
    }
    /** Best model designation available. */
    val model: String? get() = when (vendor) {
        Vendor.Xiongmai -> null // DVRIP does not expose a model string
        // SADP's model is preferred because it comes straight from the Hikvision registry answer.
        Vendor.Hikvision -> sadpModel ?: onvifHardware ?: fingerprint?.model
        else -> onvifHardware ?: fingerprint?.model
    }

    /** The port the ONVIF address names, if there is an address. */
    val onvifPort: Int? get() = onvifURL?.let(URLParts::port)

    /** Fold [other] into this one. Keeps whichever side has a value. */
    internal fun merge(other: DiscoveredDevice) {
        // Sources only ever accumulate. Merging never removes a sweep that already confirmed the
        // device.
        sources = sources + other.sources
        // Whichever side already claimed an interface keeps it.
        interfaceName = interfaceName ?: other.interfaceName
        // A Xiongmai answer's channel count and serial take precedence.
        channels = if (other.sources.contains(Source.Xiongmai)) {
            // An incoming Xiongmai answer overrides the stored count unless its own count is null.
            // Any other incoming answer only fills a gap.
            other.channels ?: channels
        } else {
            channels ?: other.channels
        }
        // The same precedence applies to the serial. A DVRIP login's serial replaces one learned
        // elsewhere.
        serial = if (other.sources.contains(Source.Xiongmai)) {
            other.serial ?: serial
        } else {
            serial ?: other.serial
        }
        mac = mac ?: other.mac
        dvripPort = dvripPort ?: other.dvripPort
        httpPort = httpPort ?: other.httpPort
        sadpModel = sadpModel ?: other.sadpModel
        activated = activated ?: other.activated
        onvifURL = onvifURL ?: other.onvifURL
        onvifName = onvifName ?: other.onvifName
        onvifHardware = onvifHardware ?: other.onvifHardware
        // The incoming fingerprint wins when there is one.
        fingerprint = other.fingerprint ?: fingerprint
        // An empty incoming list never clears ports already found.
        if (other.ports.isNotEmpty()) ports = other.ports
    }
}
