package com.melvinor.watchpost.core

/**
 * Each case is a single shared instance with a fixed message.
 */
sealed class XMCloudError(message: String) : Exception(message) {
    /** The cloud does not respond. */
    object NoAnswer : XMCloudError("the cloud of the manufacturer does not answer")
    /** The device has no connection to the cloud. */
    object Offline : XMCloudError("the device is not connected to the cloud")
    /** Hole punching failed: no direct path to the device. */
    object Unreachable : XMCloudError("no direct path to the device through the cloud")
}
