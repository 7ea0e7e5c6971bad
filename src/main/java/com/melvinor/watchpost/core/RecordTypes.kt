/*
 * Recording kinds as bit flags in one UInt, combined with or and tested with contains.
 */
package com.melvinor.watchpost.core

@JvmInline
value class RecordTypes(val rawValue: UInt) {
    infix fun or(other: RecordTypes) = RecordTypes(rawValue or other.rawValue)
    /**
     * True only when every bit of other is set, so None is always contained.
     */
    operator fun contains(other: RecordTypes) = (rawValue and other.rawValue) == other.rawValue
    val isEmpty: Boolean get() = rawValue == 0u

    companion object {
        val None = RecordTypes(0u)
        val Regular = RecordTypes(1u shl 0)
        val Motion = RecordTypes(1u shl 1)
        val Alarm = RecordTypes(1u shl 2)
        val Known = Regular or Motion or Alarm
    }
}
