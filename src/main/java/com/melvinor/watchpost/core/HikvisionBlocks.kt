/*
 * Names the device blocks the report works with, each a XiongmaiBlock made from a path, a kind
 * (Config or Status), a caption and a group. The fixed list `all` holds the blocks with constant
 * paths, and `block` looks one up there by its path. The factory functions build blocks whose path
 * carries a trigger id, stream or track id, or channel number, so a new block is made on every
 * call. None of those built blocks is in `all`, so `block` cannot find them.
 */
package com.melvinor.watchpost.core

import com.melvinor.watchpost.core.XiongmaiBlock.Group
import com.melvinor.watchpost.core.XiongmaiBlock.Kind

/**
 * The report's blocks, named.
 */
object HikvisionBlocks {

    /**
     * Entries run grouped by Group in the order they are declared. Each path is listed once, which
     * keeps the lookup in `block` unambiguous; adding a second entry with the same path would hide
     * it behind the first. Config and Status entries can share a group, as in Channels.
     */
    val all: List<XiongmaiBlock> = listOf(
        XiongmaiBlock("System/deviceInfo", Kind.Config, "Device name and identity", Group.System),
        XiongmaiBlock("System/time", Kind.Config, "Date and time", Group.System),
        XiongmaiBlock("System/time/ntpServers", Kind.Config, "", Group.System),

        XiongmaiBlock("ContentMgmt/record/tracks", Kind.Config, "Recording and schedule", Group.Record),

        XiongmaiBlock("Event/triggers", Kind.Config, "Event reactions", Group.Alarm),

        XiongmaiBlock("System/Network/interfaces", Kind.Config, "Network: address and DNS", Group.Network),
        XiongmaiBlock("Security/adminAccesses",
            Kind.Config, "Ports", Group.Network),
        XiongmaiBlock("System/Network/EZVIZ", Kind.Config, "Hik-Connect", Group.Network),
        XiongmaiBlock("System/Network/mailing", Kind.Config, "E-mail", Group.Network),
        XiongmaiBlock("System/Network/ftp", Kind.Config, "FTP", Group.Network),
        XiongmaiBlock("System/Network/ddns", Kind.Config, "", Group.Network),
        XiongmaiBlock("System/Network/UPnP", Kind.Config, "", Group.Network),

        XiongmaiBlock("ContentMgmt/InputProxy/channels", Kind.Config, "Digital channels", Group.Channels),
        XiongmaiBlock("ContentMgmt/InputProxy/channels/status", Kind.Status, "Channel status", Group.Channels),
        XiongmaiBlock("System/Video/inputs/channels", Kind.Config, "Video inputs", Group.Channels),
        XiongmaiBlock("Streaming/channels", Kind.Config, "Encoding", Group.Channels),

        XiongmaiBlock("Security/users", Kind.Status, "Users", Group.Maintenance),

        XiongmaiBlock("System/status", Kind.Status, "Current state", Group.State),
        XiongmaiBlock("ContentMgmt/Storage", Kind.Status, "Disks", Group.State),

        XiongmaiBlock("System/capabilities", Kind.Status, "Device functions", Group.Abilities),
        XiongmaiBlock("Smart/capabilities", Kind.Status, "Smart event functions", Group.Abilities),
        XiongmaiBlock("Event/triggersCap", Kind.Status, "Event reaction capabilities", Group.Abilities),
    )

    /**
     * The scan compares whole paths exactly and is case-sensitive, so "System/time" finds only its
     * own entry, not "System/time/ntpServers". A built path such as "Image/channels/1" returns
     * null, because only the constant paths are listed.
     */
    fun block(name: String): XiongmaiBlock? = all.firstOrNull { it.name == name }

    /** The event reactions of one trigger. */
    fun trigger(id: String) =
        XiongmaiBlock("Event/triggers/$id", Kind.Config, "Event reactions", Group.Alarm)

    /** The capabilities of a stream. */
    fun streamCapabilities(id: Int) =
        XiongmaiBlock("Streaming/channels/$id/capabilities", Kind.Status,
            "Encoding capabilities", Group.Abilities)

    /** Motion detection of one video input. */
    fun motion(channel: Int) =
        XiongmaiBlock("System/Video/inputs/channels/$channel/motionDetection",
            Kind.Config, "Motion detection", Group.Alarm)

    /** What a recording track accepts. */
    fun trackCapabilities(id: Int) =
        XiongmaiBlock("ContentMgmt/record/tracks/$id/capabilities", Kind.Status,
            "Recording capabilities", Group.Abilities)

    /** What motion detection of one video input accepts. */
    fun motionCapabilities(channel: Int) =
        XiongmaiBlock("System/Video/inputs/channels/$channel/motionDetection/capabilities",
            Kind.Status, "Motion detection capabilities", Group.Abilities)

    /** Tamper detection of one video input. */
    fun tampering(channel: Int) =
        XiongmaiBlock("System/Video/inputs/channels/$channel/tamperDetection",
            Kind.Config, "Camera tampering", Group.Alarm)

    /** OSD and privacy masks of one video input. */
    fun overlays(channel: Int) =
        XiongmaiBlock("System/Video/inputs/channels/$channel/overlays",
            Kind.Config, "OSD and privacy masks", Group.Channels)

    /** The image settings of one channel. */
    fun image(channel: Int) =
        XiongmaiBlock("Image/channels/$channel", Kind.Config, "Camera image", Group.Channels)

    /**
     * The path is the one from image(channel) plus "/capabilities", with kind Status and group
     * Abilities instead of Config and Channels; for channel 1 it is
     * "Image/channels/1/capabilities".
     */
    fun imageCapabilities(channel: Int) =
        XiongmaiBlock("Image/channels/$channel/capabilities", Kind.Status,
            "Image capabilities", Group.Abilities)

    /** What the overlays of one video input accept. */
    fun overlayCapabilities(channel: Int) =
        XiongmaiBlock("System/Video/inputs/channels/$channel/overlays/capabilities",
            Kind.Status, "OSD capabilities", Group.Abilities)

    /**
     * The path is separate from overlays(channel), although that block's caption also names
     * privacy masks. Both blocks are Config and in Channels; for channel 2 the path is
     * "System/Video/inputs/channels/2/privacyMask".
     */
    fun privacyMask(channel: Int) =
        XiongmaiBlock("System/Video/inputs/channels/$channel/privacyMask",
            Kind.Config, "Privacy masks", Group.Channels)
}
