package com.melvinor.watchpost.core

/**
 * What a piece of site equipment is: a surveillance unit (camera or recorder)
 * or an infrastructure device (router, switch, radio bridge, UPS, other).
 */
enum class DeviceKind(val rawValue: String) {
    /**
     * of(rawValue) matches on rawValue, so changing one of these strings stops that kind from
     * parsing back from stored values.
     */
    Camera("camera"), Recorder("recorder"), Router("router"),
    NetworkSwitch("switch"), Bridge("bridge"), Ups("ups"), Other("other");

    fun getId(): String = rawValue

    val isSurveillance: Boolean get() = this == Camera || this == Recorder

    /**
     * Every kind that isn't a camera or recorder counts as infrastructure, Other included.
     */
    val isInfrastructure: Boolean get() = !isSurveillance

    val title: String
        get() = when (this) {
            Camera -> "Camera"
            Recorder -> "Recorder"
            Router -> "Router"
            NetworkSwitch -> "Switch"
            Bridge -> "Radio bridge"
            Ups -> "UPS"
            Other -> "Other"
        }

    val pluralTitle: String
        get() = when (this) {
            Camera -> "Cameras"
            Recorder -> "Recorders"
            Router -> "Routers"
            NetworkSwitch -> "Switches"
            Bridge -> "Radio bridges"
            Ups -> "UPS"
            Other -> "Other equipment"
        }

    /** The interfaces a device of this kind starts with: HTTP on port 80 for infrastructure, none otherwise. */
    val defaultInterfaces: List<DeviceInterface>
        get() = if (isInfrastructure) listOf(DeviceInterface(DeviceInterface.Scheme.Http, 80)) else listOf()

    companion object {
        /** The infrastructure kinds. */
        val infrastructure: List<DeviceKind> = listOf(Router, NetworkSwitch, Bridge, Ups, Other)

        /** The kind for a detected protocol kind: a recorder stays a recorder, anything else is a camera. */
        fun of(protocolKind: DeviceInfo.Kind): DeviceKind =
            if (protocolKind == DeviceInfo.Kind.Recorder) Recorder else Camera

        // A null or unrecognised raw value gives null rather than a fallback kind.
        fun of(rawValue: String?): DeviceKind? = DeviceKind.entries.firstOrNull { it.rawValue == rawValue }

        /**
         * The kind to publish: the [chosen] override when set, else the one for
         * [protocolKind], else a recorder for more than one channel and a camera
         * otherwise.
         */
        fun resolve(chosen: DeviceKind?, protocolKind: DeviceInfo.Kind?, channels: Int): DeviceKind =
            chosen ?: protocolKind?.let { of(it) } ?: if (channels > 1) Recorder else Camera

        /**
         * The kinds offered for [vendor]: the infrastructure kinds for the
         * generic vendor, otherwise camera and recorder.
         */
        fun choices(vendor: Vendor): List<DeviceKind> =
            if (vendor == Vendor.Generic) DeviceKind.infrastructure
            else listOf(Camera, Recorder)
    }
}
