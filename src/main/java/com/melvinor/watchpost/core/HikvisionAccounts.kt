package com.melvinor.watchpost.core

/**
 * User-management rules for the device account screen.
 *
 * Every function here is pure - no networking, no presentation.
 */
object HikvisionAccounts {

    /// Maximum account-name length.
    const val MAX_NAME_LENGTH: Int = 32

    /** Account names that can never be created. */
    internal val reservedNames: Set<String> = setOf("admin", "root")

    /** Why a proposed account name cannot be used. */
    enum class NameProblem {
        /** Nothing has been typed yet. */
        Empty,

        /** Contains whitespace, or is longer than [MAX_NAME_LENGTH]. */
        Invalid,

        /** Reserved, or already taken by an existing user. */
        Taken;
    }

    /**
     * Validate a proposed account name.
     *
     * Only spaces and tabs are trimmed from the ends; any other whitespace, or whitespace inside the name,
     * makes it invalid. Names are compared case-insensitively.
     */
    fun nameProblem(name: String, users: List<HikvisionUser>): NameProblem? {
        // Only spaces and tabs are trimmed, so "  cam1\t" becomes "cam1" while a leading newline
        // survives and fails the whitespace check below.
        val trimmed = name.trim { it == ' ' || it == '\t' }
        if (trimmed.isEmpty()) return NameProblem.Empty
        // Length is counted in UTF-16 chars after trimming: 32 passes, 33 is Invalid.
        if (trimmed.any { it.isWhitespace() } || trimmed.length > MAX_NAME_LENGTH) {
            return NameProblem.Invalid
        }
        // Both sides are lowercased, so "Admin" is Taken, and so is "Cam1" when a user "cam1"
        // exists.
        if (trimmed.lowercase() in reservedNames ||
            users.any { it.name.lowercase() == trimmed.lowercase() }
        ) {
            return NameProblem.Taken
        }
        return null
    }

    /**
     * Whether [user] is protected: an inherent account, an administrator, or the account the session is
     * signed in as.
     */
    fun isProtected(user: HikvisionUser, signedInAs: String): Boolean {
        // The comparison with signedInAs is exact and case-sensitive, unlike the name check in
        // nameProblem.
        return user.isInherent || user.level.isAdministrator || user.name == signedInAs
    }

    /** Whether the user may be deleted from the UI. Protected accounts cannot be. */
    fun canDelete(user: HikvisionUser, signedInAs: String): Boolean =
        !isProtected(user, signedInAs)

    /** Whether another account may be created when [users] already exist under [policy]. */
    fun canAdd(users: List<HikvisionUser>, policy: HikvisionAccountPolicy): Boolean =
        users.size < policy.maxUsers

    /**
     * XML body for a `/ISAPI/Security/users` request.
     *
     * @param loginPassword the caller's own password, included when not null.
     * @param password the account's new password, included when not null.
     */
    fun userBody(
        id: Int,
        name: String,
        level: HikvisionUserLevel,
        password: String?,
        loginPassword: String?,
        isInherent: Boolean = false,
    ): String {
        var body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        // The id is an Int and goes in unescaped. Text values pass through escape.
        body += "<User><id>$id</id><userName>${escape(name)}</userName>"
        if (loginPassword != null) {
            body += "<loginPassword>${escape(loginPassword)}</loginPassword>"
        }
        if (password != null) {
            body += "<password>${escape(password)}</password>"
        }
        body += "<bondIpList><bondIp><id>1</id><ipAddress>0.0.0.0</ipAddress>" +
            "<ipv6Address>::</ipv6Address></bondIp></bondIpList>"
        body += "<macAddress></macAddress><userLevel>${escape(level.apiName)}</userLevel>"
        // isInherent is written as the literal "true" or "false".
        body += "<attribute><inherent>$isInherent</inherent></attribute></User>"
        return body
    }

    /**
     * Path for `DELETE /ISAPI/Security/users/<id>`, with the caller's password percent-encoded as a query
     * parameter when given.
     */
    fun deletePath(id: Int, loginPassword: String?): String {
        val base = "/ISAPI/Security/users/$id"
        if (loginPassword == null) return base
        var encoded = ""
        // Percent-encoding works on UTF-8 bytes and keeps only the unreserved set, so "p@ss é"
        // becomes "p%40ss%20%C3%A9".
        for (byte in loginPassword.encodeToByteArray()) {
            // Byte is signed, so it is masked to 0..255. Unmasked, 0xC3 would be -61 and would
            // format as "-3d".
            val b = byte.toInt() and 0xFF
            val char = b.toChar()
            val safe = (char in 'a'..'z') || (char in 'A'..'Z') || (char in '0'..'9') ||
                "-._~".contains(char)
            if (safe) {
                encoded += char
            } else {
                encoded += '%'
                // Padding turns a byte such as 0x0A into "%0A" rather than "%A".
                encoded += b.toString(16).uppercase().padStart(2, '0')
            }
        }
        return "$base?loginPassword=$encoded"
    }

    internal fun escape(text: String): String {
        // "&" is replaced first so the entities added by the later replacements are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }
}

// Throws `ISAPIError.Rejected` unless the reply's statusCode is missing, 1 or 7; the rejection
// carries the subStatusCode, else the statusString, else "?".
private fun expectDone(parsed: XMLTree, path: String) {
    // Defaulting a missing statusCode to "1" means a reply with no status element never throws
    // here.
    val status = parsed.text("statusCode") ?: "1"
    if (status == "1" || status == "7") return
    val sub = parsed.text("subStatusCode") ?: parsed.text("statusString") ?: "?"
    throw ISAPIError.Rejected(sub, path)
}

// MARK: - read

/** `GET /ISAPI/Security/capabilities` → the device's account policy. */
suspend fun HikvisionDevice.accountPolicy(): HikvisionAccountPolicy = HikvisionAccountPolicy.parse(isapi().get("/ISAPI/Security/capabilities"))

/** `GET /ISAPI/Security/users` → the account list. */
suspend fun HikvisionDevice.users(): List<HikvisionUser> = HikvisionUser.parse(isapi().get("/ISAPI/Security/users"))

// create. Returns the device-assigned id parsed back from the reply's `<id>`.
suspend fun HikvisionDevice.addUser(
    name: String,
    password: String,
    level: HikvisionUserLevel,
    loginPassword: String,
): Int {
    // Id 0 is sent here; the account's real id is read back from the reply.
    val body = HikvisionAccounts.userBody(0, name, level, password, loginPassword)
    val path = "/ISAPI/Security/users"
    val parsed = isapi().post(path, body)
    expectDone(parsed, path)
    // A reply that passes expectDone but has no numeric id still fails, as BadResponse.
    return parsed.text("id")?.toIntOrNull() ?: throw ISAPIError.BadResponse(path)
}

// edit. Keeps the account's id, name and inherent flag.
suspend fun HikvisionDevice.modifyUser(
    user: HikvisionUser,
    level: HikvisionUserLevel,
    password: String,
    loginPassword: String,
) {
    val path = "/ISAPI/Security/users/${user.id}"
    // Passing user.isInherent keeps readOnly as it was; otherwise the default false would be sent.
    val body = HikvisionAccounts.userBody(user.id, user.name, level, password, loginPassword, user.isInherent)
    val parsed = isapi().put(path, body)
    expectDone(parsed, path)
}

// delete. The login password travels encoded in the query string.
suspend fun HikvisionDevice.deleteUser(id: Int, loginPassword: String) {
    val path = HikvisionAccounts.deletePath(id, loginPassword)
    val parsed = isapi().delete(path)
    expectDone(parsed, path)
}

// MARK: - per-account permissions. Returns the parsed GET too so the save merges over it;
// null when the device doesn't support it or the reply can't be parsed.

suspend fun HikvisionDevice.permissions(id: Int): Pair<HikvisionPermissions, XMLTree>? {
    return try {
        val parsed = isapi().get("/ISAPI/Security/UserPermission/$id")
        // If the reply doesn't parse into permissions, the result is null rather than an error;
        // the raw tree is kept for setPermissions to merge over.
        HikvisionPermissions.parse(parsed)?.let { it to parsed }
    }
    catch (e: ISAPIError.NotSupported) {
        null
    }
}

suspend fun HikvisionDevice.setPermissions(id: Int, rights: HikvisionPermissions, over: XMLTree) {
    val path = "/ISAPI/Security/UserPermission/$id"
    // The rights are merged into the tree from the earlier GET before it is sent back.
    val parsed = isapi().put(path, rights.applying(over).document)
    expectDone(parsed, path)
}

// MARK: - reboot. PUT with an empty body.
suspend fun HikvisionDevice.reboot() {
    val path = "/ISAPI/System/reboot"
    val parsed = isapi().put(path, "")
    expectDone(parsed, path)
}
