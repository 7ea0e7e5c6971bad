/*
 * Suspends while the users model reloads.
 */
package com.melvinor.watchpost.ui

private suspend fun reloadUsers(users: UsersModel) {
    users.reload()
}
