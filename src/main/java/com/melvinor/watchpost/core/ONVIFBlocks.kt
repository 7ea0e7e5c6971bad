package com.melvinor.watchpost.core

/**
 * Standard ONVIF interrogation blocks. Per-channel blocks carry the ONVIF token after the
 * last slash: `imaging/ImagingSettings/<token>`, `imaging/Options/<token>` and
 * `media/VideoEncoderConfigurationOptions/<token>`. [block] resolves both the fixed names
 * and these tokened names. No Android deps.
 */
object ONVIFBlocks {
    /**
     * These are the fixed blocks only. block finds them by exact name with find, which returns the
     * first match, so each name here must stay unique. Per-token blocks are built on demand
     * instead of being listed.
     */
    val all: List<XiongmaiBlock> = listOf(
        XiongmaiBlock("device/DeviceInformation", XiongmaiBlock.Kind.Status, "Device name and identity", XiongmaiBlock.Group.System),
        XiongmaiBlock("device/SystemDateAndTime", XiongmaiBlock.Kind.Config, "Date and time", XiongmaiBlock.Group.System),
        XiongmaiBlock("device/NTP", XiongmaiBlock.Kind.Config, "NTP", XiongmaiBlock.Group.System),
        XiongmaiBlock("device/Hostname", XiongmaiBlock.Kind.Config, "Device name", XiongmaiBlock.Group.System),
        XiongmaiBlock("device/NetworkInterfaces", XiongmaiBlock.Kind.Config, "Network: address and DNS", XiongmaiBlock.Group.Network),
        XiongmaiBlock("device/DNS", XiongmaiBlock.Kind.Config, "DNS", XiongmaiBlock.Group.Network),
        XiongmaiBlock("device/NetworkDefaultGateway", XiongmaiBlock.Kind.Config, "Gateway", XiongmaiBlock.Group.Network),
        XiongmaiBlock("device/NetworkProtocols", XiongmaiBlock.Kind.Config, "Ports", XiongmaiBlock.Group.Network),
        XiongmaiBlock("device/Users", XiongmaiBlock.Kind.Status, "Users", XiongmaiBlock.Group.Maintenance),
        XiongmaiBlock("device/Scopes", XiongmaiBlock.Kind.Status, "Device scopes", XiongmaiBlock.Group.Abilities),
        XiongmaiBlock("device/ServiceCapabilities", XiongmaiBlock.Kind.Status, "Device functions", XiongmaiBlock.Group.Abilities),
        XiongmaiBlock("media/VideoEncoderConfigurations", XiongmaiBlock.Kind.Config, "Encoding", XiongmaiBlock.Group.Channels),
        XiongmaiBlock("media/AudioEncoderConfigurations", XiongmaiBlock.Kind.Status, "Audio encoding", XiongmaiBlock.Group.Channels),
    )

    /**
     * Fixed names are tried before tokened parsing, and a name matching neither returns null.
     */
    fun block(name: String): XiongmaiBlock? = all.find { it.name == name } ?: tokened(name)

    /** Imaging settings for the video source with the given token. */
    fun imaging(source: String): XiongmaiBlock =
        XiongmaiBlock("imaging/ImagingSettings/$source", XiongmaiBlock.Kind.Config, "Camera image", XiongmaiBlock.Group.Channels)
    /** Imaging capabilities for the video source with the given token. */
    fun imagingOptions(source: String): XiongmaiBlock =
        XiongmaiBlock("imaging/Options/$source", XiongmaiBlock.Kind.Status, "Image capabilities", XiongmaiBlock.Group.Abilities)
    /** Encoder capabilities for the video-encoder configuration with the given token. */
    fun videoEncoderOptions(configuration: String): XiongmaiBlock =
        XiongmaiBlock("media/VideoEncoderConfigurationOptions/$configuration", XiongmaiBlock.Kind.Status, "Encoding capabilities", XiongmaiBlock.Group.Abilities)

    /** Resolves the parameterised names ([imaging], [imagingOptions], [videoEncoderOptions]). */
    private fun tokened(name: String): XiongmaiBlock? {
        val p = blockParts(name)
        // Only group/kind/token names are accepted. Any other part count is rejected before p[2]
        // is read.
        if (p.size != 3) return null
        val (group, kind) = p[0] to p[1]
        // `to` binds tighter than ==, so each branch compares two Pairs component by component and
        // case-sensitively. For example, "imaging/Options/VideoSource_1" yields
        // imagingOptions("VideoSource_1").
        return when {
            group to kind == "imaging" to "ImagingSettings" -> imaging(p[2])
            group to kind == "imaging" to "Options" -> imagingOptions(p[2])
            group to kind == "media" to "VideoEncoderConfigurationOptions" -> videoEncoderOptions(p[2])
            else -> null
        }
    }
}
