/*
 * Carries an app's platform, version string, optional release stage, build number and OS, and
 * converts them to and from a JSONValue.
 */
package com.melvinor.watchpost.core

/** The version as `major.minor.patch`; the release stage, unless it's a release, as its label. */
data class AppReport(
    val platform: String,
    val version: String,
    val stage: String?,
    val build: Int,
    val os: String?
) {
    companion object {
        /**
         * Yields null when platform, version or build gives no value, while stage and os stay
         * optional and may be null.
         */
        fun of(json: JSONValue): AppReport? {
            val platform = json["platform"]?.string ?: return null
            val version = json["version"]?.string ?: return null
            return AppReport(
                platform = platform,
                version = version,
                stage = json.present("stage")?.string,
                build = json["build"]?.int ?: return null,
                os = json.present("os")?.string
            )
        }
    }

    /**
     * For example, a Release-stage 2.4.1 gives version "2.4.1" and stage null, while any other
     * stage keeps its label.
     */
    constructor(platform: String, version: ReleaseVersion, os: String?) : this(
        platform = platform,
        version = "${version.major}.${version.minor}.${version.patch}",
        stage   = if (version.stage == ReleaseStage.Release) null else version.stage.label,
        build   = version.build,
        os      = os
    )

    val json: JSONValue get() = JSONValue.compact(
        "platform" to platform,
        "version"  to version,
        "stage"    to stage,
        "build"    to build,
        "os"       to os
    )
}
