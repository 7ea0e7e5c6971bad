package com.melvinor.watchpost.ui

/** Last contact with a device, as the UI describes it. */
sealed interface DeviceReachability {
    data object Unknown : DeviceReachability
    data object Checking : DeviceReachability
    data object Online : DeviceReachability
    data class Failed(val message: String) : DeviceReachability
}
