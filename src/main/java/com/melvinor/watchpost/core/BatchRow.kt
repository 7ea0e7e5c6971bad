package com.melvinor.watchpost.core

/// One editable row of the batch table.
data class BatchRow(
    val type: BatchType? = null,
    val name: String = "",
    val host: String = "",
    val access: BatchAccess? = null,
    val user: String? = null,
    val password: String? = null,
    val id: String = newUUID(),
    /// Whether this row is included when the batch is added (on by default).
    val included: Boolean = true,
) {
    /**
     * Blank means every optional field is unset and name and host hold nothing but spaces.
     */
    val isBlank: Boolean
        get() =
            type == null && access == null && user == null && password == null &&
                name.trimSpaces().isEmpty() && host.trimSpaces().isEmpty()
}
