package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.AppReport
import com.melvinor.watchpost.core.InstallKey
import com.melvinor.watchpost.core.InstallationKey

// The slice of the app's persistent storage that holds the account's settings and keys.
interface AccountStorage {
    var email: String?
    // The push registration last sent.
    var pushSent: String?
    // The current push token.
    var pushToken: String?
    var pushEnabled: Boolean
    /**
     * null when no installation key is stored.
     */
    fun installationKey(): InstallationKey?
    fun saveInstallationKey(key: InstallationKey): Boolean
    /**
     * A separate key from the installation key; this interface can only read it.
     */
    fun installKey(): InstallKey
    val installName: String
    val report: AppReport?
}
