package com.melvinor.watchpost.core

/**
 * Who an export is addressed to: the owner themselves, or a person by name.
 */
sealed class ExportAudience {
    data object Owner : ExportAudience()
    /**
     * Two Person values are equal when their names are equal.
     */
    data class Person(val name: String) : ExportAudience()
}
