/*
 * Fetches the account's device list through account.call, which supplies the session to the
 * devices request.
 */
package com.melvinor.watchpost.core

internal class DevicesTask internal constructor(private val account: HikConnectAccount) {
    suspend operator fun invoke(): List<HikConnectDevice> = account.call { session -> account.api.devices(session) }
}
