package com.melvinor.watchpost.core

/** One kind of recording, named by the cause that seals it. */
enum class RecordKind(val rawValue: String) {
    Regular("regular"),
    Motion("motion"),
    Alarm("alarm"),
    Manual("manual"),
    ;

    /** The one-letter code Xiongmai speaks, and back. */
    val xiongmaiCode: String
        get() =
            when (this) {
                Regular -> "R"
                Motion -> "M"
                Alarm -> "A"
                Manual -> "H"
            }

    companion object {
        /**
         * Null for any code other than the four above; "H" reads back as Manual.
         */
        internal fun ofXiongmaiCode(code: String): RecordKind? = entries.firstOrNull { it.xiongmaiCode == code }
    }
}
