/*
 * Forwards a new user and its password to the client's addUser call, suspending until it returns.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.DVRIPClient
import com.melvinor.watchpost.core.XiongmaiUser
import com.melvinor.watchpost.core.addUser

internal suspend fun addUserOnClient(
    client: DVRIPClient,
    user: XiongmaiUser,
    password: String,
) {
    client.addUser(user, password)
}
