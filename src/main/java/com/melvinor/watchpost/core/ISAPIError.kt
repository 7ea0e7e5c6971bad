package com.melvinor.watchpost.core

/**
 * Sealed, so a when over its kinds needs no else branch. Each message is meant to be shown as it
 * is; Http's joins status and path, e.g. Http(404, "/a") reads "ISAPI 404 /a".
 */
internal sealed class ISAPIError(message: String) : Exception(message) {
    /** An HTTP error answer; the message carries both the status and the path. */
    data class Http(val status: Int, val path: String) : ISAPIError("ISAPI $status $path")
    /**
     * This is a plain class, not a data class, so two instances never compare equal, and it
     * carries no path.
     */
    class Unauthorized : ISAPIError("unauthorized (check credentials)")
    /** The device refused the request; [why] is the reason it gave:
     *  - `noPermission`       — this user lacks the rights for it;
     *  - `lowPrivilege`       — only an administrator may do it;
     *  - `loginPasswordError` — the account's password wasn't accepted. */
    data class Rejected(
        val why: String,
        val path: String,
    ) : ISAPIError(
        when (why) {
            "noPermission" -> "this user has no permission for it on the device"
            "lowPrivilege" -> "only an administrator of the device can do this"
            "loginPasswordError" -> "the device didn’t accept the password of the account"
            else -> "the device refused the request ($why)"
        }
    )
    /** The device doesn't support the request at [path]. */
    data class NotSupported(val path: String) : ISAPIError("the device doesn’t support this")
    /** The device's answer at [path] wasn't what was expected. */
    data class BadResponse(val path: String) : ISAPIError("unexpected answer: $path")
}
