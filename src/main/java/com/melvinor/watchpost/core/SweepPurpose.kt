package com.melvinor.watchpost.core

/**
 * Sweep target decides which ports are scanned: `usualPorts` for cameras or
 * `equipmentSearchPorts` for everything else.
 */
enum class SweepPurpose {
    Cameras, Equipment;

    val ports: List<Int> get() = if (this == Cameras) DeviceFingerprint.usualPorts else DeviceFingerprint.getEquipmentSearchPorts()
}
