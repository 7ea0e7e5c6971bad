/*
 * Holds preset request paths for a camera brand, looked up by id so that a setup can fill in any
 * paths it leaves unset.
 */
package com.melvinor.watchpost.core

data class HTTPCameraProfile(
    val id: String,
    val brand: String,
    val video: String,
    val snapshot: String? = null,
    val audio: String? = null,
    val info: String? = null,
) {
    companion object {
        val dlink = HTTPCameraProfile(
            id = "dlink", brand = "D-Link",
            video = "/video.cgi",
            snapshot = "/image.jpg",
            audio = "/audio.cgi",
            info = "/common/info.cgi"
        )
        val all: List<HTTPCameraProfile> = listOf(dlink)
        /**
         * A null or unknown id gives null.
         */
        fun named(id: String?): HTTPCameraProfile? = all.firstOrNull { it.id == id }
    }
}
