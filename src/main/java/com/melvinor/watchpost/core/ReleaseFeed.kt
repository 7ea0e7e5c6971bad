package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException

/**
 * The published update index: released versions, their notes and news, and their files per platform.
 */
data class ReleaseFeed(
    /**
     * Order is taken from file as-is.
     */
    val releases: List<Release>,
) {

    /** One released item in the feed file. */
    data class Release(
        val version: ReleaseVersion,
        /** Publication date, yyyy-MM-dd. */
        val date: String,
        /** Release notes keyed by language code. */
        val notes: Map<String, List<String>>,
        /** Important news keyed by language code. */
        val news: Map<String, List<String>> = emptyMap(),
        /** Withdrawn releases are never offered as an update. */
        val withdrawn: Boolean,
        /** Files keyed by platform. */
        val files: Map<String, File>,
    )

    // One downloadable file of a release.
    data class File(
        // File name as given by the feed
        val name: String,
        /// Size of the file
        val size: Int,
        /// SHA-256 of the file
        val sha256: String,
        /// Minimum system version, if any
        val minOS: String? = null,
    )

    // The update offered for the installed version.
    data class Update(
        // Version of the release
        val version: ReleaseVersion,
        // Date of publication, yyyy-MM-dd.
        val date: String,
        // Release notes for the chosen language
        val notes: List<String>,
        // Important news for the chosen language
        val news: List<String> = emptyList(),
        // File for the chosen platform
        val file: File,
    ) {
        /**
         * The news of this release if it is dated after [UpdatesState.until]; otherwise an empty list.
         */
        fun closedNews(updates: UpdatesState?): List<String> {
            // News shows only when both the release day and the state are known, and only if the
            // release is strictly later than until; the same day gives an empty list.
            val day = day(date)
            return if (updates != null && day != null && day > updates.until) news else emptyList()
        }

        companion object {
            /** Converts a `yyyy-MM-dd` date into seconds; null unless it has three numeric parts. */
            fun day(text: String): Double? {
                // A date such as "2020-01-02" gives [2020, 1, 2]; a date with two parts or a
                // non-numeric part gives fewer than three and returns null.
                val parts = text.split("-").mapNotNull { it.toIntOrNull() }
                if (parts.size != 3) {
                    return null
                }

                // Converts a day count into seconds at 86,400 seconds per day.
                return DeviceTimeZone.days(parts[0], parts[1], parts[2]) * 86_400.0
            }
        }
    }

    /**
     * The newest release that updates [installed], is not withdrawn and has a file for [platform].
     *
     * @param platform key of the file to offer.
     * @param language app language; notes and news fall back to English.
     * @param systemMajor major version of the system; releases whose file needs a newer major are skipped.
     * If null, the minimum system version is ignored.
     */
    fun update(
        installed: ReleaseVersion,
        platform: String,
        language: String,
        systemMajor: Int? = null,
    ): Update? {
        val candidates = releases
            .filter { !it.withdrawn && installed.isUpdated(it.version) && it.files[platform] != null }
            .filter { release ->
                val minimal = release.files[platform]?.minOS?.let { systemMajorOf(it) } ?: return@filter true
                // The minimum is inclusive: a file needing major 15 is offered on major 15.
                systemMajor == null || minimal <= systemMajor
            }

        // The feed keeps file order, so the newest release is picked by version, not by position;
        // on equal versions the first one in the file wins.
        val release = candidates.maxByOrNull { it.version } ?: return null

        // The first filter already requires this file, so this return is never taken.
        val file = release.files[platform] ?: return null
        // Only the first two letters count, lowercased: "pt-BR" gives "pt" and "EN" gives "en".
        val lang = language.take(2).lowercase()
        return Update(
            version = release.version,
            date = release.date,
            notes = release.notes[lang] ?: release.notes["en"] ?: emptyList(),
            news = release.news[lang] ?: release.news["en"] ?: emptyList(),
            file = file,
        )
    }

    companion object {
        /** Newest feed format this parser understands. */
        const val FORMAT = 1

        /** Default feed address. */
        const val URL = "https://appsite.example/releases.json"

        /**
         * Download page for the given language.
         */
        fun downloadPage(language: String): String =
            if (language.startsWith("ru")) {
                "https://appsite.example/ru/download/"
            } else {
                "https://appsite.example/download/"
            }

        /**
         * Parses the feed file.
         *
         * @throws ReleaseFeedError
         */
        fun parse(data: ByteArray): ReleaseFeed {
            val json = JSONValue.parse(data)
            val format = json?.get("format")?.int
            val entries = json?.get("releases")?.array

            // Without a format or a release list the feed is damaged.
            if (format == null || entries == null) {
                throw ReleaseFeedError.Damaged
            }

            // The feed was written for a newer parser.
            if (format > FORMAT) {
                // Formats up to FORMAT, including older ones, are parsed.
                throw ReleaseFeedError.NewerFormat
            }

            val releases: List<ReleaseFeed.Release> = entries.map { entry ->
                val version = (entry["version"]?.string)
                    ?.let { base ->
                        val stage = entry["stage"]?.string
                        val build = entry["build"]?.int
                        // A version needs both stage and build; if either is missing the whole
                        // feed is damaged.
                        if (stage == null || build == null) {
                            null
                        } else {
                            // An empty stage gives "1.2 (45)"; stage "beta" gives "1.2 beta (45)".
                            val display = if (stage.isEmpty()) base else "$base $stage"
                            ReleaseVersion.ofDisplay("$display ($build)")
                        }
                    }
                    ?: run { throw ReleaseFeedError.Damaged }

                // Missing notes give an empty map, and non-string items are dropped.
                val notes = (entry["notes"]?.obj ?: emptyMap()).mapValues { (_, value) ->
                    (value.array ?: emptyList()).mapNotNull { it.string }
                }

                // News is read from the "new" key.
                val news = (entry["new"]?.obj ?: emptyMap()).mapValues { (_, value) ->
                    (value.array ?: emptyList()).mapNotNull { it.string }
                }

                // A file without name, size or hash makes the whole feed damaged.
                val files = (entry["files"]?.obj ?: emptyMap()).mapValues { (_, value) ->
                    ReleaseFeed.File(
                        name = value["file"]?.string
                            ?: throw ReleaseFeedError.Damaged,
                        size = value["size"]?.int ?: throw ReleaseFeedError.Damaged,
                        sha256 = value["sha256"]?.string ?: throw ReleaseFeedError.Damaged,
                        minOS = value["minOS"]?.string,
                    )
                }

                ReleaseFeed.Release(
                    version = version,
                    date = (entry["date"]?.string) ?: "",
                    notes = notes,
                    news = news,
                    withdrawn = entry["withdrawn"]?.bool ?: false,
                    files = files,
                )
            }

            return ReleaseFeed(releases = releases)
        }

        /**
         * Major number of the first version in [text], e.g. `10.2` gives 10.
         */
        internal fun systemMajorOf(text: String): Int? =
            Regex("[0-9.]+").find(text)?.value
                ?.split(".")
                ?.firstOrNull { it.isNotEmpty() }
                ?.toIntOrNull()

        /**
         * Downloads and parses the feed. A status other than 200 is treated as unreachable,
         * as is any transport error.
         *
         * @param transport downloads the bytes and returns them with the status code
         * @throws ReleaseFeedError
         */
        suspend fun fetch(
            url: String = URL,
            transport: suspend (String) -> Pair<Int, ByteArray>,
        ): ReleaseFeed {
            // Cancellation is rethrown unchanged so a cancelled coroutine stops instead of being
            // reported as Unreachable; every other transport failure becomes Unreachable.
            val (status, data) = try {
                transport(url)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                throw ReleaseFeedError.Unreachable
            }

            // Any other status, including other 2xx codes, counts as unreachable.
            if (status != 200) {
                throw ReleaseFeedError.Unreachable
            }

            return ReleaseFeed.parse(data)
        }
    }
}
