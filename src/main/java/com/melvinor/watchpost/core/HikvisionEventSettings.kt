/*
 * Holds Hikvision event-settings descriptors as extensions on `HikvisionBlocks`. Each function or
 * property builds a new `XiongmaiBlock` on every call from a device path, a kind, a label and a
 * group. Per-channel schedules take the channel number into the path. Capability blocks use the
 * Status kind, schedules use Config.
 */
package com.melvinor.watchpost.core

/// Hikvision event-settings block paths and exception names.
const val HIKVISION_TRIGGER_CAPABILITIES: String = "Event/triggersCap"

/**
 * Builds a new list on each access.
 */
val HikvisionBlocks.exceptions: List<String>
    get() = listOf(
        "diskfull",
        "diskerror",
        "nicbroken",
        "ipconflict",
        "illaccess",
        "recordingfailure",
    )

/**
 * The channel number is placed straight into the path, so channel 1 gives ".../VMD_video1".
 */
fun HikvisionBlocks.motionSchedule(channel: Int): XiongmaiBlock =
    XiongmaiBlock(
        "Event/schedules/motionDetections/VMD_video$channel",
        XiongmaiBlock.Kind.Config,
        "Motion detection schedule",
        XiongmaiBlock.Group.Alarm,
    )

fun HikvisionBlocks.tamperSchedule(channel: Int): XiongmaiBlock =
    XiongmaiBlock(
        "Event/schedules/tamperDetections/Tamperdetection_video$channel",
        XiongmaiBlock.Kind.Config,
        "Camera tampering schedule",
        XiongmaiBlock.Group.Alarm,
    )

val HikvisionBlocks.inputProxyCapabilities: XiongmaiBlock
    get() = XiongmaiBlock(
        "ContentMgmt/InputProxy/channels/capabilities",
        XiongmaiBlock.Kind.Status,
        "Digital channel capabilities",
        XiongmaiBlock.Group.Abilities,
    )

val HikvisionBlocks.ftpCapabilities: XiongmaiBlock
    get() = XiongmaiBlock(
        "System/Network/ftp/capabilities",
        XiongmaiBlock.Kind.Status,
        "FTP capabilities",
        XiongmaiBlock.Group.Abilities,
    )
