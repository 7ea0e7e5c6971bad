/*
 * Keeps account settings in memory only: one install key generated per instance, the push and
 * email fields, and a sealed installation key that each save replaces.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.AppReport
import com.melvinor.watchpost.core.InstallKey
import com.melvinor.watchpost.core.InstallationKey
import com.melvinor.watchpost.core.SoftwareInstallKey

/** Account storage kept only in memory. */
class MemoryAccount(
    override val installName: String = "Android",
    override val report: AppReport? = null,
) : AccountStorage {
    /**
     * Generated at construction, so every instance gets its own key, which is lost with the
     * instance.
     */
    private val key = SoftwareInstallKey.generate()

    override var pushEnabled = true
    override var email: String? = null
    override var pushToken: String? = null
    override var pushSent: String? = null

    override fun installKey(): InstallKey = key

    private var sealed: InstallationKey? = null
    override fun installationKey() = sealed
    /**
     * Always reports success and overwrites any earlier key.
     */
    override fun saveInstallationKey(key: InstallationKey): Boolean { sealed = key; return true }
}
