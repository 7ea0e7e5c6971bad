/*
 * Sends an edited user to modifyUser, keyed by the target user's name, falling back to the edited
 * name.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.DVRIPClient
import com.melvinor.watchpost.core.XiongmaiUser
import com.melvinor.watchpost.core.modifyUser

internal suspend fun modifyUserOnClient(
    client: DVRIPClient,
    target: EditorTarget,
    user: XiongmaiUser,
) {
    client.modifyUser(target.user?.name ?: user.name, user)
}
