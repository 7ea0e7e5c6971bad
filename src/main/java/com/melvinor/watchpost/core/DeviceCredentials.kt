package com.melvinor.watchpost.core

/**
 * Login credentials for one recorder (or lone camera). `cloud` marks a device whose "host" is
 * really its cloud serial.
 */
data class DeviceCredentials(
    val host: String,
    val port: Int,
    val rtspPort: Int = 554,
    val user: String,
    val password: String,
    val cloud: Boolean = false,
    val httpCamera: HTTPCameraSetup? = null,
) {
    /** A DVRIP client config for these credentials, labelled with the given `traffic` kind. */
    fun dvrip(traffic: TrafficKind = TrafficKind.Control): DVRIPClient.Config =
        DVRIPClient.Config(host, port, user, password, traffic = traffic, cloudID = if (cloud) host else null)
}
