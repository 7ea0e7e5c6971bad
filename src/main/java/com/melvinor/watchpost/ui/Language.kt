package com.melvinor.watchpost.ui

/**
 * The language of the app's own strings.
 */
enum class Language {
    /** English, which is also the fallback for any code that is not Russian. */
    English,
    Russian;

    /**
     * of("ru-RU") and of("Rus") give Russian; of("en") and of(null) give English.
     */
    companion object {
        /**
         * Picks [Russian] for codes starting with "ru", case-insensitively;
         * anything else, including `null`, is [English].
         */
        fun of(code: String?): Language =
            if (code?.lowercase()?.startsWith("ru") == true) Russian else English
    }
}
