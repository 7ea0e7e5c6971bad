package com.melvinor.watchpost.core

/** stage of a release, identified by its label */
enum class ReleaseStage(val label: String) {
    Alpha("alpha"),
    Beta("beta"),
    Rc("rc"),
    Release(""); // empty label means a proper release

    companion object {
        /**
         * The match is exact and case-sensitive; unknown labels give null.
         */
        fun of(label: String): ReleaseStage?
            = entries.find { it.label == label }
    }
}
