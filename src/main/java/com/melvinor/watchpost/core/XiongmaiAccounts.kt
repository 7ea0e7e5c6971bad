package com.melvinor.watchpost.core

/** The account data the accounts card works from. */
data class XiongmaiAccounts(
    /** The rights the device offers. */
    val available: List<String>,
    val users: List<XiongmaiUser>,
    val groups: List<XiongmaiGroup>,
) {
    /**
     * The name must match exactly. If names repeat, the first match wins.
     */
    fun user(named: String): XiongmaiUser? = users.firstOrNull { it.name == named }
    fun group(named: String): XiongmaiGroup? = groups.firstOrNull { it.name == named }

    /**
     * Whether [name] can be used for a new account. Leading and trailing blanks and tabs are
     * cut off; the rest must be non-empty, contain no whitespace and not be taken yet.
     */
    fun isFree(name: String): Boolean {
        // Only spaces and tabs are cut here. Other whitespace stays and fails the next check, so "
        // bob\t" passes as "bob" but "bob\n" is refused.
        val n = name.trim(' ', '\t')
        if (n.isEmpty()) return false
        if (n.any(Char::isWhitespace)) return false
        return user(n) == null
    }

    companion object {
        /**
         * A missing answer, such as a 607 reply, or a missing key gives an empty list. Entries
         * that fromJson rejects are dropped.
         */
        fun fromAnswers(
            authorityList: JSONValue?,
            users: JSONValue?,
            groups: JSONValue?,
        ): XiongmaiAccounts = XiongmaiAccounts(
            available = authorityList?.get("AuthorityList")?.stringArray ?: emptyList(),
            users = users?.get("Users")?.array
                ?.mapNotNull(XiongmaiUser::fromJson) ?: emptyList(),
            groups = groups?.get("Groups")?.array
                ?.mapNotNull(XiongmaiGroup::fromJson) ?: emptyList(),
        )

        /** The password hash the device expects. */
        fun hash(password: String): String = DVRIPClient.sofiaHash(password)

        /** Reserved accounts and the one signed in may not be deleted or changed. */
        fun isProtected(user: XiongmaiUser, signedInAs: String): Boolean =
            user.isReserved || user.name == signedInAs

        fun canDelete(user: XiongmaiUser, signedInAs: String): Boolean =
            !isProtected(user, signedInAs)

        /**
         * This uses the same rule as deleting.
         */
        fun canChangeRights(of: XiongmaiUser, signedInAs: String): Boolean =
            !isProtected(of, signedInAs)
    }
}
