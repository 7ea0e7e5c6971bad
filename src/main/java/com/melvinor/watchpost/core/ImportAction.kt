package com.melvinor.watchpost.core

/**
 * What to do with an imported block.
 */
enum class ImportAction(val rawValue: String) {
    /**
     * Use rawValue, not name, for the string form: AddCopy's is "addCopy".
     */
    Skip("skip"),
    Add("add"),
    Merge("merge"),
    Replace("replace"),
    AddCopy("addCopy"),
}
