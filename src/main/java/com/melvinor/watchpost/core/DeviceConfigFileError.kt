package com.melvinor.watchpost.core

/**
 * Failures thrown by the exportConfigFile functions. Each carries only its message.
 */
sealed class DeviceConfigFileError(message: kotlin.String) : Exception(message) {
    /**
     * The device's file was empty, cut short, or a refusal instead of the file.
     */
    class Incomplete : DeviceConfigFileError("the device’s file arrived incomplete — try again")
    /**
     * The file password must be 1–16 letters and digits
     */
    class BadPassword : DeviceConfigFileError("the file password must be 1–16 letters and digits")
}
