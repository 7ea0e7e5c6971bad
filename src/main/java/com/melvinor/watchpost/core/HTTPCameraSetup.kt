package com.melvinor.watchpost.core

/**
 * HTTP camera (IP camera): the video stream path, snapshot and
 * audio path; a profile (predefined brand, e.g. D-Link) means only the explicit deviations
 * get specified.
 */
data class HTTPCameraSetup(
    val profile: String? = null,
    val video: String? = null,
    val snapshot: String? = null,
    val audio: String? = null,
) {
    /** Concrete paths; null if they cannot be determined (no video path without a profile). */
    val paths: HTTPCameraPaths?
        get() {
            // An unknown profile id behaves like no profile, so only the explicit paths count.
            val base = HTTPCameraProfile.named(profile)
            // An explicit path overrides the profile's; with no video path from either, the whole
            // result is null.
            val v = video ?: base?.video ?: return null
            val s = snapshot ?: base?.snapshot
            val a = audio ?: base?.audio
            return HTTPCameraPaths(video = v, snapshot = s, audio = a)
        }

    /** Null fields are omitted. */
    val json: JSONValue get() = JSONValue.compact(
        "profile" to profile,
        "video" to video,
        "snapshot" to snapshot,
        "audio" to audio,
    )

    companion object {
        // Absent keys stay null, so the paths fall back to the profile's.
        fun of(json: JSONValue): HTTPCameraSetup = HTTPCameraSetup(
            profile = json["profile"]?.string,
            video = json["video"]?.string,
            snapshot = json["snapshot"]?.string,
            audio = json["audio"]?.string,
        )
    }
}
