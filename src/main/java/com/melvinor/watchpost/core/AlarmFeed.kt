package com.melvinor.watchpost.core

/** An event from a device's alarm channel. */
sealed class AlarmFeed {
    /** One alarm from the camera. */
    data class Alarm(val alarm: DeviceAlarm) : AlarmFeed()

    /**
     * The feed is attached.
     */
    data object Subscribed : AlarmFeed()

    /** Listening stopped, with the [reason]. */
    data class Disconnected(val reason: String) : AlarmFeed()
}
