package com.melvinor.watchpost

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.melvinor.watchpost.core.AppReport
import com.melvinor.watchpost.core.FileVaultDisk
import com.melvinor.watchpost.core.InstallKey
import com.melvinor.watchpost.core.InstallationKey
import com.melvinor.watchpost.ui.AccountStorage
import java.io.File

/// Everything one installation keeps about its account: its keys, the e-mail
/// address of the account, the report that describes the app, and the push
/// token with the state of its delivery. The optional name keeps the files and
/// preferences of separate accounts apart.
internal class KeystoreAccount(private val context: Context, name: String?) : AccountStorage {

    /**
     * A null name gives an empty suffix. The default account uses "installation.key", and the name
     * "work" gives "installation-work.key".
     */
    private val suffix = name?.let { "-$it" } ?: ""
    private val keyFile = File(context.filesDir, "installation$suffix.key")
    private val emailFile = File(context.filesDir, "account$suffix.txt")
    private val alias = "com.melvinor.watchpost.install$suffix"
    /**
     * Lazy, so the Keystore is only touched, and a key only generated, on first use.
     */
    private val install: InstallKey by lazy { KeystoreInstallKey(alias) }

    override val report: AppReport? by lazy {
        context.installedRelease()?.let { AppReport("android", it, "Android ${Build.VERSION.RELEASE}") }
    }

    private val push: SharedPreferences = context.getSharedPreferences("push$suffix", Context.MODE_PRIVATE)

    override fun installKey(): InstallKey = install

    override fun installationKey(): InstallationKey? {
        if (!keyFile.exists()) return null
        // A file that can't be opened or parsed is reported the same as a missing one.
        return runCatching { InstallationKey.of(KeystoreVault.open(keyFile.readBytes())) }
            .getOrNull()
    }

    /**
     * Failures are logged and reported as false rather than thrown.
     */
    override fun saveInstallationKey(key: InstallationKey): Boolean = try {
        FileVaultDisk(keyFile).write(KeystoreVault.seal(key.privateKey))
        true
    } catch (e: Exception) {
        Log.w("Watchpost", "the key of the installation can't be saved: $e")
        false
    }

    override val installName: String
        get() = runCatching { Settings.Global.getString(context.contentResolver, "device_name") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: Build.MODEL

    override var pushToken: String?
        get() = push.getString("token", null)?.takeIf { it.isNotEmpty() }
        set(value) { push.edit().putString("token", value ?: "").apply() }

    override var pushEnabled: Boolean
        get() = push.getBoolean("enabled", true)
        set(value) { push.edit().putBoolean("enabled", value).apply() }

    override var pushSent: String?
        get() = push.getString("sent", null)?.takeIf { it.isNotEmpty() }
        set(value) { push.edit().putString("sent", value ?: "").apply() }

    override var email: String?
        get() = emailFile.takeIf { it.exists() }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
        set(value) {
            if (value == null) emailFile.delete() else emailFile.writeText(value)
        }
}
