@file:JvmName("PrefsUpdatesKt")

package com.melvinor.watchpost

import android.content.Context
import android.os.Build
import com.melvinor.watchpost.core.ReleaseStage
import com.melvinor.watchpost.core.ReleaseVersion

/** The release actually running, read back out of the version name. */
internal fun Context.installedRelease(): ReleaseVersion? {
    val info = packageManager.getPackageInfo(packageName, 0)
    val parts = (info.versionName ?: return null).split('-', limit = 2)
    val numbers = parts[0].split('.').mapNotNull { it.toIntOrNull() }
    if (numbers.size != 3) return null
    return ReleaseVersion(
        major = numbers[0],
        minor = numbers[1],
        patch = numbers[2],
        stage = ReleaseStage.of(parts.getOrElse(1) { "" }) ?: ReleaseStage.Release,
        build = info.longVersionCode.toInt(),
    )
}

internal fun androidMajor(): Int? = Build.VERSION.RELEASE.substringBefore('.').toIntOrNull()
