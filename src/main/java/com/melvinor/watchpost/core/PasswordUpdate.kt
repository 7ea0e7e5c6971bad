/*
 * Replaces the account password only when the new one differs, and then clears the stored refusal;
 * an unchanged password leaves the refusal as it is.
 */
package com.melvinor.watchpost.core

internal class PasswordUpdate(
    private val newPassword: String,
    private val account: HikConnectAccount
) {
    suspend operator fun invoke() {
        if (newPassword != account.password) {
            account.password = newPassword
            account.refusal = null
        }
    }
}
