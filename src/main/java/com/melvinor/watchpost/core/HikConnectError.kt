/*
 * Groups the failures along the path from the cloud to the device as one sealed exception family,
 * so a caller can catch HikConnectError and branch on its kinds with a when. Each kind fixes its
 * own message, and only the two refusal kinds carry the refusing side's code.
 */
package com.melvinor.watchpost.core

/**
 * Because the class is sealed, any kind added here must also be handled by every exhaustive when
 * over HikConnectError.
 */
sealed class HikConnectError(message: String) : Exception(message) {
    /** отказ устройства с его кодом. */
    data class DeviceRefused(val code: UInt, val words: String)
        : HikConnectError("0x${code.toString(16)} $words")
    object BadCredentials : HikConnectError("wrong account or password")
    /** облако требует проверочную картинку. */
    object Captcha : HikConnectError("the cloud asks for a picture code")
    /** отказ облака с кодом. */
    data class Refused(val code: Int, val text: String)
        : HikConnectError("$code $text")
    /**
     * Each object kind is a single shared instance with a fixed message and no cause attached.
     */
    object NoAnswer : HikConnectError("the cloud of the manufacturer does not answer")
    object SessionExpired : HikConnectError("the cloud session has expired")
    object Offline : HikConnectError("the device is not connected to the cloud")
    object Unreachable : HikConnectError("no direct path to the device through the cloud")
    object NoStream : HikConnectError("the device did not start the stream")
    /** поток зашифрован, код ещё не дан. */
    object NoVerificationCode : HikConnectError("the stream is encrypted: the verification code of the device is needed")
    object NoRecording : HikConnectError("there is no recording for this time")
    /** устройства больше нет в учётке. */
    object NotInAccount : HikConnectError("the account does not have this device any more")
}
