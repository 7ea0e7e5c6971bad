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

/** Reads everything the accounts card needs, with the three calls it needs. */
suspend fun DVRIPClient.accounts(): XiongmaiAccounts {
    // The three requests run one after another. Any failure other than 607 throws, and nothing is
    // returned.
    val authorityList = accountReply(DVRIPClient.MessageID.AuthorityList.rawValue, "AuthorityList")
    val users = accountReply(DVRIPClient.MessageID.Users.rawValue, "Users")
    val groups = accountReply(DVRIPClient.MessageID.Groups.rawValue, "Groups")
    return XiongmaiAccounts.fromAnswers(authorityList, users, groups)
}

/** Creates an account. The password is sent hashed. */
suspend fun DVRIPClient.addUser(user: XiongmaiUser, password: String) {
    val m = user.copy(passwordHash = XiongmaiAccounts.hash(password))
    accountCommand(1482, "AddUser", mapOf("Name" to JSONValue.Text(""), "User" to m.json))
}

/** Changes the account [name] to [to], rights and memberships included. */
suspend fun DVRIPClient.modifyUser(name: String, to: XiongmaiUser) {
    accountCommand(1484, "ModifyUser", mapOf(
        "Name" to JSONValue.Text(""),
        "UserName" to JSONValue.Text(name),
        "User" to to.json,
    ))
}

/** Changes the password of [of]; [oldHash] is the hash of the current one. */
suspend fun DVRIPClient.changePassword(of: String, oldHash: String, to: String) {
    // The caller must pass the old password already hashed. Only the new one is hashed here.
    accountCommand(1488, "ModifyPassword", mapOf(
        "Name" to JSONValue.Text(""),
        "EncryptType" to JSONValue.Text("MD5"),
        "UserName" to JSONValue.Text(of),
        "PassWord" to JSONValue.Text(oldHash),
        "NewPassWord" to JSONValue.Text(XiongmaiAccounts.hash(to)),
    ))
}

suspend fun DVRIPClient.deleteUser(named: String) {
    // Only this command puts the account name in "Name". The others send it empty and carry the
    // name in "UserName".
    accountCommand(1486, "DelUser", mapOf("Name" to JSONValue.Text(named)))
}

/** A reading account request answered with 607 yields null. */
private suspend fun DVRIPClient.accountReply(id: Int, name: String): JSONValue? {
    val r = request(id, JSONValue.obj("Name" to name))
    return when (val ret = r.ret) {
        // For reads, a reply without Ret is accepted the same as Ret 100.
        100, null -> r.body
        607 -> null            // "no data"
        else -> throw DVRIPError.Failure(ret, name)
    }
}

private suspend fun DVRIPClient.accountCommand(
    id: Int, name: String, body: Map<String, JSONValue>,
) {
    val r = request(id, JSONValue.Object(body))
    // Unlike reads, a command reply without Ret counts as a bad response and not as success.
    val ret = r.ret ?: throw DVRIPError.BadResponse("no Ret for $name")
    if (ret != 100) throw DVRIPError.Failure(ret, name)
}
