package com.melvinor.watchpost.core

/** Уровень доступа учётной записи камеры. */
sealed class HikvisionUserLevel {
    data object Viewer : HikvisionUserLevel()
    data object Operator : HikvisionUserLevel()
    data object Administrator : HikvisionUserLevel()

    /** Неизвестный уровень; хранит исходный текст. */
    data class Other(val text: String) : HikvisionUserLevel()

    /** Имя уровня в ISAPI. */
    val apiName: String
        get() = when (this) {
            Viewer -> "Viewer"
            Operator -> "Operator"
            Administrator -> "Administrator"
            is Other -> text
        }

    /** Значение для `<permissionType>` в нижнем регистре. */
    val permissionType: String
        get() = when (this) {
            Viewer -> "viewer"
            Operator -> "operator"
            // The Administrator value is "admin", not the lowercased apiName.
            Administrator -> "admin"
            is Other -> text.lowercase()
        }

    /** Является ли уровень администраторским. */
    val isAdministrator: Boolean get() = this == Administrator

    companion object {
        /** Уровни, которые можно назначить пользователю: Operator или Viewer. */
        val assignable: List<HikvisionUserLevel> = listOf(Operator, Viewer)

        fun of(text: String): HikvisionUserLevel {
            // Matching ignores case and accepts the aliases "admin" and "user". Other keeps the
            // original casing, so apiName returns it unchanged.
            return when (text.lowercase()) {
                "operator" -> Operator
                "administrator", "admin" -> Administrator
                "viewer", "user" -> Viewer
                else -> Other(text)
            }
        }
    }
}
