package com.melvinor.watchpost.core

/**
 * The hardware-settings dialect behind a settings panel: Xiongmai, Hikvision or ONVIF.
 */
enum class SettingsDialect(val rawValue: String) {
    /**
     * Each rawValue is the lowercase case name and stays separate from it.
     */
    Xiongmai("xiongmai"),
    Hikvision("hikvision"),
    Onvif("onvif")
}
