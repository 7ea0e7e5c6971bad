package com.melvinor.watchpost.core

/**
 * One release build, identified the way devices print it: `"2.10.0 (23)"`, or `"2.10.0 beta (24)"`.
 * Ordering is by version, then stage, then build number.
 */
data class ReleaseVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val stage: ReleaseStage = ReleaseStage.Release,
    val build: Int,
) : Comparable<ReleaseVersion> {

    /** `"2.10.0 (23)"` for a release, `"2.10.0 beta (24)"` for anything else. */
    val display: String
        get() = "$major.$minor.$patch".let { version -> if (stage == ReleaseStage.Release) version else "$version ${stage.label}" } + " ($build)"

    /**
     * A file stem that carries the version: `Watchpost-4.0.0-beta-241101`, with the stage left out
     * for a release. The build number comes last.
     */
    val fileStem: String
        get() = "Watchpost-$major.$minor.$patch${if (stage == ReleaseStage.Release) "" else "-${stage.label}"}-$build"

    /** The name of the tag a Watchpost release is published under: `4.0.0-beta.241101`. */
    val tag: String
        get() = "$major.$minor.$patch${if (stage == ReleaseStage.Release) "" else "-${stage.label}"}.$build"

    /** Orders by major, minor, patch, stage, then build. */
    override fun compareTo(other: ReleaseVersion): Int =
        compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch }, { it.stage }, { it.build })

    /**
     * Whether [by] replaces this release: it has to be newer, and its stage has to sit at or past
     * this one's.
     */
    fun isUpdated(by: ReleaseVersion): Boolean = by > this && by.stage >= stage

    /** The newest of [among] that replaces this release, or null if none does. */
    fun update(among: List<ReleaseVersion>): ReleaseVersion? = among.filter(::isUpdated).maxOrNull()

    companion object {

        /** Reads the format [display] writes. */
        fun ofDisplay(text: String): ReleaseVersion? {
            val words = text.split(" ").filter { it.isNotEmpty() }
            if (words.size !in 2..3 || !words.last().startsWith("(") || !words.last().endsWith(")")) return null

            val build = words.last().drop(1).dropLast(1).asciiInt()?.takeIf { it >= 0 } ?: return null
            val number = words[0].number() ?: return null
            val stage = if (words.size == 3) ReleaseStage.of(words[1])?.takeIf { it != ReleaseStage.Release } ?: return null else ReleaseStage.Release

            return ReleaseVersion(number.first, number.second, number.third, stage, build)
        }

        /** Reads an artifact name made of [fileStem] and a four-character extension. */
        fun ofFileName(fileName: String): ReleaseVersion? {
            if (!fileName.endsWith("") && !fileName.endsWith(".apk")) return null

            val parts = fileName.dropLast(4).split("-")
            if (parts.size !in 3..4 || parts[0] != "Watchpost") return null

            val version = parts[1].number() ?: return null
            val build = parts.last().asciiInt()?.takeIf { it >= 0 } ?: return null
            // The build field must be plain ASCII.
            if (parts.last().any { it.code >= 0x80 }) return null
            val stage = if (parts.size == 4) ReleaseStage.of(parts[2])?.takeIf { it != ReleaseStage.Release } ?: return null else ReleaseStage.Release

            return ReleaseVersion(version.first, version.second, version.third, stage, build)
        }

        /** Parses `a.b.c`, each part non-empty and made of ASCII digits only. */
        private fun String.number(): Triple<Int, Int, Int>? {
            val parts = split(".")
            if (parts.size != 3) return null
            if (parts.any { it.isEmpty() || !it.all { c -> c in '0'..'9' } }) return null

            return Triple(parts[0].toIntOrNull() ?: return null, parts[1].toIntOrNull() ?: return null, parts[2].toIntOrNull() ?: return null)
        }

        /** Stdlib digit-scanners take non-ASCII numerals (Arabic-Indic, Devanagari); a build number never does. */
        private fun String.asciiInt(): Int? {
            val digits = removePrefix("+").removePrefix("-")
            if (digits.isEmpty() || !digits.all { c -> c in '0'..'9' }) return null
            return toIntOrNull()
        }
    }
}
