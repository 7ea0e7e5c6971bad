package com.melvinor.watchpost.ui

// The pages of the add-device flow.
enum class AddPage {
    /**
     * Declaration order fixes each page's ordinal, so reordering changes those values.
     */
    Form,
    Found,
    Batch,
}
