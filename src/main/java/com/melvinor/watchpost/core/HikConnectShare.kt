package com.melvinor.watchpost.core

/** A share agreement between our account and another, with the devices it
 *  covers. `remark` is free text and is shown as-is. */
data class HikConnectShare(
    /** The other account's id. */
    val id: Int,
    val account: String,
    val remark: String,
    val devices: List<Device>,
) {
    data class Device(
        val serial: String,
        val name: String,
        val model: String,
        val permission: HikConnectSharePermission,
        /** `AGREE` once the grant is accepted. */
        val status: String,
        val since: Double? = null,
        val cameras: List<Camera> = emptyList()
    ) {
        /**
         * Counts every camera with a positive channel, withheld ones included. A channel of 0 or
         * below is never counted.
         */
        val channels: Int get() = cameras.count { it.channel > 0 }
        /** Accepted grants only. */
        val accepted: Boolean get() = status == "AGREE"
    }

    /** One channel of a grant. A permission of `0` means the channel is
     *  withheld. */
    data class Camera(
        val channel: Int,
        val permission: Int
    ) {
        /**
         * Any non-zero value counts as allowed, including bits other than live and playback.
         */
        val allowed: Boolean get() = permission != 0
    }
}
