/*
 * Keeps update-check settings in a private SharedPreferences file, named "updates" or "updates-"
 * plus the given name so separate instances stay apart, and reads the running release back from
 * the app's version name. Checks default to enabled.
 */
package com.melvinor.watchpost

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.melvinor.watchpost.core.ReleaseStage
import com.melvinor.watchpost.core.ReleaseVersion
import com.melvinor.watchpost.ui.UpdateStorage

internal class PrefsUpdates(context: Context, name: String?) : UpdateStorage {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("updates${name?.let { "-$it" } ?: ""}", Context.MODE_PRIVATE)

    override var enabled: Boolean
        get() = prefs.getBoolean("enabled", true)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()

    /**
     * A Double is stored as its raw bits in a Long, and the key's absence, not zero, means no
     * check yet.
     */
    override var lastCheck: Double?
        get() = if (prefs.contains("lastCheck")) Double.fromBits(prefs.getLong("lastCheck", 0)) else null
        set(value) = prefs.edit().apply {
            if (value == null) remove("lastCheck") else putLong("lastCheck", value.toRawBits())
        }.apply()

    override var seen: String?
        get() = prefs.getString("seen", null)
        set(value) = prefs.edit().putString("seen", value).apply()
}

/** The release actually running, read back out of the version name. */
internal fun Context.installedRelease(): ReleaseVersion? {
    val info = packageManager.getPackageInfo(packageName, 0)
    // The limit keeps later hyphens in the stage, so "1.4.2-beta-3" splits into "1.4.2" and
    // "beta-3".
    val parts = (info.versionName ?: return null).split('-', limit = 2)
    val numbers = parts[0].split('.').mapNotNull { it.toIntOrNull() }
    // Non-numeric parts are dropped first, so "1.4.x" leaves two numbers and gives null.
    if (numbers.size != 3) return null
    // A stage suffix that ReleaseStage.of does not recognise falls back to Release.
    return ReleaseVersion(
        major = numbers[0],
        minor = numbers[1],
        patch = numbers[2],
        stage = ReleaseStage.of(parts.getOrElse(1) { "" }) ?: ReleaseStage.Release,
        build = info.longVersionCode.toInt(),
    )
}

/**
 * "8.1.0" gives 8 and "14" gives 14; a non-numeric leading part gives null.
 */
internal fun androidMajor(): Int? = Build.VERSION.RELEASE.substringBefore('.').toIntOrNull()
