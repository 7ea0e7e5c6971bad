package com.melvinor.watchpost.core

import kotlinx.coroutines.flow.Flow

/**
 * A device's alarm channel, decoded into [DeviceAlarm] events.
 */
interface AlarmSource {
    /**
     * The stream of alarm feed events.
     */
    fun alarms(): Flow<AlarmFeed>
}
