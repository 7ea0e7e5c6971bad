package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.DVRIPClient
import com.melvinor.watchpost.core.XiongmaiUser
import com.melvinor.watchpost.core.changePassword
import com.melvinor.watchpost.core.deleteUser

/** The Settings → Users actions: changing a Xiongmai password (the user's
 *  stored password hash is passed along with the new password) and deleting
 *  a user. */

internal suspend fun changePasswordAction(
    client: DVRIPClient,
    user: XiongmaiUser,
    password: String,
) {
    // The user's stored hash goes along with the new plain password, so [user] must carry its
    // current hash.
    client.changePassword(user.name, user.passwordHash, password)
}

/** Deletes [user] through the users model. */
internal suspend fun deleteUserAction(users: UsersModel, user: XiongmaiUser) {
    // Deletion runs through the users model, unlike the password change, which takes a client
    // directly.
    users.perform { deleteUser(user.name) }
}
