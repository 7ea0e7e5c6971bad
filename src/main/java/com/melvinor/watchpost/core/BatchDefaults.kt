package com.melvinor.watchpost.core

/**
 * The per-table inheritance cascade: the site, login and live flag apply to every row,
 * and the default access applies only to types that share an access strategy with the
 * default type.
 */
data class BatchDefaults(
    val site: String? = null,
    val type: BatchType = BatchType(DeviceKind.Bridge),
    val access: BatchAccess? = null,
    val user: String = "",
    val password: String = "",
    val inLive: Boolean = false,
) {
    /** This row's device, with every field it left blank resolved through the cascade. */
    fun resolve(row: BatchRow): BatchItem {
        // A type set on the row overrides the default type, and everything below is resolved
        // against that effective type.
        val type = row.type ?: this.type
        // The default access is only offered to rows whose type shares access with the default type.
        val sharedAccess = access?.takeIf { type.sharesAccess(this.type) }
        // The row's own access is tried before the shared default; the first that fits the type
        // wins, else the type's usual access.
        val access = listOfNotNull(row.access, sharedAccess)
            .firstOrNull { it.fits(type) } ?: type.usualAccess
        return BatchItem(
            type = type,
            name = row.name.trim(),
            host = row.host.trimSpaces(),
            access = access,
            user = row.user ?: user,
            password = row.password ?: password,
            site = site,
            inLive = inLive,
        )
    }
}
