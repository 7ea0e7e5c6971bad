package com.melvinor.watchpost.core

/** Per-brand values a batch row can fall back to. */
data class BatchAccess(val scheme: DeviceInterface.Scheme? = null, val port: Int) {
    /** Whether these values keep a row of [type] valid: a scheme only for equipment, and a set port. */
    fun fits(type: BatchType) = (scheme != null) == type.isEquipment && port != 0
}
