package com.melvinor.watchpost

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object LocalNetwork {
    /**
     * The local network permission. Declared here as a constant, so the code compiles against every supported
     * API unchanged; it is only checked from API 36 on.
     */
    const val permission = "android.permission.ACCESS_LOCAL_NETWORK"

    /**
     * Whether the local network may be used. Below API 36 there is no such gate, so it always may; from API 36
     * on, only once the permission has been granted.
     */
    fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < 36 || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** True once the dialog has been shown and will never show again — a refusal that only settings can reverse. */
    fun shouldOpenSettings(activity: Activity, askedBefore: Boolean): Boolean =
        askedBefore && !activity.shouldShowRequestPermissionRationale(permission)
}
