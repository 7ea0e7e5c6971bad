/*
 * Runs the sharing flows for an account: listing outbound shares, granting devices to another
 * user, listing and accepting inbound invitations, and revoking a share. Each account-level
 * function passes its session to an internal API function, which POSTs through request, checks the
 * JSON reply and, for lists, maps it with a pure parser into model objects. The checkers follow
 * each endpoint's envelope: checkShareList reads meta and resultCode, checkAccept also handles the
 * gateway's errorCode, and checkGive reads per-item codes. The parsers drop entries that lack an
 * ID or serial and fill missing optional text with empty strings.
 */
package com.melvinor.watchpost.core

/** Sharing flows for an account, each run with the account's session. */
suspend fun HikConnectAccount.shares(): List<HikConnectShare> = call { s -> api.shares(s) }

/**
 * Forwards the recipient, remark and device offers unchanged; remark is empty unless given.
 */
suspend fun HikConnectAccount.give(
    to: String, remark: String = "", devices: List<HikConnectShareOffer>,
) = call { s -> api.give(s, to, remark, devices) }

suspend fun HikConnectAccount.invitations(): List<HikConnectInvitation> =
    call { s -> api.invitations(s) }

/** Accepts an inbound share. */
suspend fun HikConnectAccount.accept(shareID: Int) =
    call { s -> api.accept(s, shareID, login) }

/** Deletes a share by its ID. */
suspend fun HikConnectAccount.revoke(shareID: Int) = call { s -> api.revoke(s, shareID) }

internal suspend fun HikConnectAPI.shares(session: HikConnectSession): List<HikConnectShare> {
    val json = request("POST", "/api/mobile/share/list", session.apiDomain, session.sessionID)
    HikConnectAPI.checkShareList(json)
    return HikConnectAPI.shares(json)
}

internal suspend fun HikConnectAPI.give(
    session: HikConnectSession, to: String, remark: String = "",
    devices: List<HikConnectShareOffer>,
) {
    val json = request(
        "POST", "/v3/share/v2/batchApply", session.apiDomain, session.sessionID,
        jsonBody = HikConnectAPI.giveBody(to, remark, devices),
    )
    HikConnectAPI.checkGive(json)
}

/** The share ID rides the query with the usual mobile parameters. */
internal suspend fun HikConnectAPI.revoke(session: HikConnectSession, shareID: Int) {
    // Only sessionId is escaped; shareId is an Int, so its digits need no escaping.
    val query = "sessionId=${queryEscaped(session.sessionID)}" +
        "&osVersion=13&netType=WIFI&clientVersion=6.13.890.0902&clientType=55&clientNO=0" +
        "&shareId=$shareID"
    // An empty JSON object is still sent as the body.
    val json = request(
        "POST", "/api/mobile/share/delete?$query", session.apiDomain, session.sessionID,
        jsonBody = JSONValue.Object(emptyMap()),
    )
    // The delete reply is judged by the same rules as the share list.
    HikConnectAPI.checkShareList(json)
}

/** Percent-encodes the UTF-8 bytes of [text], leaving unreserved and common query characters as they are. */
private fun queryEscaped(text: String): String {
    val out = StringBuilder()
    for (b in text.encodeToByteArray()) {
        // Masking turns negative bytes into 0..255, so the byte -61 becomes 195 and is written as
        // "C3".
        val c = b.toInt() and 0xff
        // Letters, digits and the listed punctuation are copied as they are; every other byte,
        // including space and each byte of a multi-byte character, is encoded.
        if (c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code || c in '0'.code..'9'.code ||
            c.toChar() in "-._~!\$'()*,;:@/?"
        ) {
            out.append(c.toChar())
        } else {
            // Padding keeps two hex digits, so 0x0A gives "%0A" and a space gives "%20"; "é" gives
            // "%C3%A9".
            out.append('%').append(c.toString(16).uppercase().padStart(2, '0'))
        }
    }
    return out.toString()
}

internal suspend fun HikConnectAPI.invitations(
    session: HikConnectSession,
): List<HikConnectInvitation> {
    // Asks for the first page only, with a page size of 50.
    val json = request(
        "POST", "/api/device/share/news", session.apiDomain, session.sessionID,
        query = listOf("pageStart" to "0", "pageSize" to "50"),
    )
    HikConnectAPI.checkShareList(json)
    return HikConnectAPI.invitations(json)
}

internal suspend fun HikConnectAPI.accept(
    session: HikConnectSession, shareID: Int, login: String,
) {
    // The share ID goes in the JSON body, and the gateway headers are built from the account's
    // login.
    val json = request(
        "POST", "/customer/proxy/hc/hcxperm/v1/common/share/accept",
        session.apiDomain, session.sessionID,
        jsonBody = JSONValue.obj("shareId" to shareID),
        headers = HikConnectAPI.gatewayHeaders(login),
    )
    HikConnectAPI.checkAccept(json)
}

/** The accept endpoint answers on the hc-gateway envelope rather than share/list's. */
internal fun HikConnectAPI.Companion.checkAccept(json: JSONValue) {
    // A reply with meta or resultCode is judged by the share-list rules instead.
    if (json["meta"] != null || json["resultCode"] != null) {
        checkShareList(json); return
    }
    // A missing errorCode counts as -1, so a gateway reply must carry errorCode 0 to pass; the
    // message falls back to errorMsg, then to empty text.
    val code = json["errorCode"].wholeOrText ?: -1
    if (code != 0) throw HikConnectError.Refused(code, json["message"]?.string ?: json["errorMsg"]?.string ?: "")
}

internal fun HikConnectAPI.Companion.invitations(json: JSONValue): List<HikConnectInvitation> {
    val infos = json["shareInfos"]?.array ?: emptyList()
    // Entries without a shareId (number or numeric text) or a subSerial are dropped; the name
    // comes from devName, or deviceName when devName is empty.
    return infos.mapNotNull { i ->
        HikConnectInvitation(
            id = i["shareId"].wholeOrText ?: return@mapNotNull null,
            serial = i["subSerial"]?.string ?: return@mapNotNull null,
            owner = i["owner"]?.string ?: "",
            name = i.firstText("devName", "deviceName"),
        )
    }
}

/** Checks the meta envelope when present, then resultCode/resultDes. */
internal fun HikConnectAPI.Companion.checkShareList(json: JSONValue) {
    if (json["meta"] != null) check(json)
    // A missing resultCode counts as success, and the text "0" also passes.
    val code = json["resultCode"].wholeOrText ?: 0
    if (code != 0) throw HikConnectError.Refused(code, json["resultDes"]?.string ?: "")
}

/* ---- Pure helpers ---- */

internal fun HikConnectAPI.Companion.giveBody(
    to: String, remark: String, devices: List<HikConnectShareOffer>,
): JSONValue = JSONValue.of(listOf(mapOf<String, Any?>(
    "remark" to remark,
    "shareDeviceInfos" to devices.map { d ->
        mapOf<String, Any?>(
            "subSerial" to d.serial, "permission" to d.permission.rawValue,
            "shareCameras" to d.cameras.map { mapOf<String, Any?>("channelNo" to it.channel, "permission" to it.permission) },
        )
    },
    (if ('@' in to) "email" else "phone") to to,
)))

internal fun HikConnectAPI.Companion.checkGive(json: JSONValue) {
    // The general envelope is checked before each device item is inspected.
    check(json)
    val items = json["content"]?.array ?: emptyList()
    for (item in items) {
        // Each item's code may be numeric text such as "1001" or a number; a missing code counts
        // as 0, so the first nonzero code throws.
        val code = item["code"]?.string?.toIntOrNull() ?: item["code"].wholeNumber ?: 0
        if (code != 0) throw HikConnectError.Refused(code, item.firstText("message", "messageTips"))
    }
}

/**
 * Shares without a numeric id or a shareAccount, devices without a subSerial, and cameras without
 * a channelNo are dropped. A numeric createTime in milliseconds becomes seconds, so 1500 gives
 * 1.5; a missing permission defaults to 0.
 */
internal fun HikConnectAPI.Companion.shares(json: JSONValue): List<HikConnectShare> =
    (json["shareInfos"]?.array ?: emptyList()).mapNotNull { s ->
        HikConnectShare(
            id = s["id"].wholeNumber ?: return@mapNotNull null,
            account = s["shareAccount"]?.string ?: return@mapNotNull null,
            remark = s["shareUserRemark"]?.string ?: "",
            devices = (s["shareDevices"]?.array ?: emptyList()).mapNotNull { d ->
                HikConnectShare.Device(
                    serial = d["subSerial"]?.string ?: return@mapNotNull null,
                    name = d["devName"]?.string ?: "",
                    model = d["devType"]?.string ?: "",
                    permission = HikConnectSharePermission(d["permission"].wholeNumber ?: 0),
                    status = d["status"]?.string ?: "",
                    since = ((d["createTime"] as? JSONValue.Number)?.value)
                        ?.let { v -> v / 1000.0 },
                    cameras = (d["shareCameras"]?.array ?: emptyList()).mapNotNull { c ->
                        HikConnectShare.Camera(
                            channel = c["channelNo"].wholeNumber ?: return@mapNotNull null,
                            permission = c["permission"].wholeNumber ?: 0,
                        )
                    },
                )
            },
        )
    }

/** Reads a whole number, or text holding one. */
internal val JSONValue?.wholeOrText: Int?
    get() = this.wholeNumber ?: this?.string?.toIntOrNull()

/**
 * Returns the first key whose text is not empty: with devName "" and deviceName "Cam" it gives
 * "Cam"; with no match or a null receiver it gives "".
 */
internal fun JSONValue?.firstText(vararg keys: String): String =
    keys.firstNotNullOfOrNull { this?.get(it)?.string?.takeIf { s -> s.isNotEmpty() } } ?: ""
