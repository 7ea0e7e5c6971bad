package com.melvinor.watchpost.core

/**
 * A pending request from another account for access to one of our devices; [shareId] is what
 * approve and refuse take.
 */
data class HikConnectAccessRequest(
    val shareId: Int,
    val serial: String,
    /** Empty when the cloud gives no name. */
    val deviceName: String = "",
    /** Who asks: their account or the remark they left; empty when neither is given. */
    val requesterLabel: String = "",
    val permission: HikConnectSharePermission,
)
