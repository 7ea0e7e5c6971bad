/*
 * Sends a GET request for an ISAPI network path to the device with this serial, through the
 * account.
 */
package com.melvinor.watchpost.core

internal class VerificationDataFetch(
    private val account: HikConnectAccount,
    private val serial: String
) {
    suspend operator fun invoke() = account.isapi(serial, "GET", "/ISAPI/System/Network/EZVIZ")
}
