package com.melvinor.watchpost

import android.content.Context
import android.content.SharedPreferences
import com.melvinor.watchpost.ui.UpdateStorage

internal class PrefsUpdates(context: Context, name: String?) : UpdateStorage {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("updates${name?.let { "-$it" } ?: ""}", Context.MODE_PRIVATE)

    override var enabled: Boolean
        get() = prefs.getBoolean("enabled", true)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()

    override var lastCheck: Double?
        get() = if (prefs.contains("lastCheck")) Double.fromBits(prefs.getLong("lastCheck", 0)) else null
        set(value) = prefs.edit().apply {
            if (value == null) remove("lastCheck") else putLong("lastCheck", value.toRawBits())
        }.apply()

    override var seen: String?
        get() = prefs.getString("seen", null)
        set(value) = prefs.edit().putString("seen", value).apply()
}
