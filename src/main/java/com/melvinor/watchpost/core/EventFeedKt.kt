package com.melvinor.watchpost.core

/**
 * Only these five kinds belong to a channel; storage, network and local alarms belong to the whole
 * device.
 */
val DeviceAlarm.Kind.isChannelEvent get() = this == DeviceAlarm.Kind.Motion || this == DeviceAlarm.Kind.Human ||
    this == DeviceAlarm.Kind.Blind || this == DeviceAlarm.Kind.Loss || this == DeviceAlarm.Kind.Analyze
