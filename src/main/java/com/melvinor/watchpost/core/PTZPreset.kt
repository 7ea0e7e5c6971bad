package com.melvinor.watchpost.core

/**
 * A saved camera position; its [id] is the camera's preset token.
 */
data class PTZPreset(val token: String, val name: String) {
    /**
     * Alias of token, so two presets sharing a token share an id.
     */
    val id: String get() = token
}
