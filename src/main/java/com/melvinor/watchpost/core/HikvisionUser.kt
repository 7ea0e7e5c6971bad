/*
 * Holds a camera account and builds the account list from parsed XML, skipping entries without a
 * numeric id or user name.
 */
package com.melvinor.watchpost.core

/**
 * Учётная запись камеры.
 */
data class HikvisionUser(
    /** Идентификатор пользователя (`id`). */
    val id: Int,
    val name: String,
    val level: HikvisionUserLevel,
    /** Встроенная учётная запись камеры (`attribute/inherent`). */
    val isInherent: Boolean = false,
) {
    companion object {
        fun parse(list: XMLTree): List<HikvisionUser> {
            return list.children("User").mapNotNull { user ->
                val id = user.text("id")?.toIntOrNull() ?: return@mapNotNull null
                // An empty userName drops the entry.
                val name = user.text("userName")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // A missing userLevel becomes Other("").
                val level = HikvisionUserLevel.of(user.text("userLevel").orEmpty())
                // Only the exact text "true" counts; a missing attribute gives false.
                val isInherent = user.child("attribute")?.text("inherent") == "true"
                HikvisionUser(id, name, level, isInherent)
            }
        }
    }
}
