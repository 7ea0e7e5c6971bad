/*
 * When invoked, sets the account's client version to the value given at construction.
 */
package com.melvinor.watchpost.core

internal class ClientVersionUpdate(
    private val account: HikConnectAccount,
    private val version: Int
) {
    suspend operator fun invoke() {
        account.clientVersion = version
    }
}
