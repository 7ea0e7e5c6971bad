/*
 * Binds devices to an account and manages share access requests over a remote HTTP API, then turns
 * its JSON replies into lookup results and request lists. Lookup and enrollment try two route
 * versions in turn and keep the first reply that is not a missing-route reply. The share calls
 * send headers built from the login and check each reply with checkAccept. The account functions
 * at the end pass their api and login into these calls, and call supplies the session.
 */
package com.melvinor.watchpost.core

/** Permission level asked for in share access requests. */
public const val hikConnectRequestedPermission: Int = 3

/**
 * Look up a device by serial, trying the v3 route first and falling back to v2.
 */
public suspend fun HikConnectAPI.lookup(
    session: HikConnectSession,
    serial: String,
): HikConnectDeviceLookup {
    // The serial is percent-encoded because it goes straight into the query string.
    val query = "deviceSerial=${HikConnectAPI.percentEncoded(serial)}"
    // This empty object is only a placeholder, since the loop assigns json on its first pass.
    var json: JSONValue = JSONValue.Object(emptyMap())
    // The v3 route is tried before v2. If both report no route, the v2 reply still goes on to
    // parsing and ends up as a Refused outcome.
    for (version in listOf("v3", "v2")) {
        val path = "/v3/userdevices/$version/devices?$query"
        json = request("GET", path, session.apiDomain, session.sessionID)
        if (!HikConnectAPI.isNoRoute(json)) break
    }
    return HikConnectAPI.lookup(json, serial)
}

/**
 * Enroll a device onto the account with its verification code.
 */
public suspend fun HikConnectAPI.add(session: HikConnectSession, serial: String, code: String) {
    val query =
        "deviceSerial=${HikConnectAPI.percentEncoded(serial)}&validateCode=${HikConnectAPI.percentEncoded(code)}"
    var json: JSONValue = JSONValue.Object(emptyMap())
    // Enrollment tries v2 first, the reverse of the lookup order.
    for (version in listOf("v2", "v3")) {
        val path = "/v3/userdevices/$version/devices?$query"
        json = request("POST", path, session.apiDomain, session.sessionID)
        if (!HikConnectAPI.isNoRoute(json)) break
    }
    // This check runs on whichever reply came last, even when neither version had the route.
    HikConnectAPI.check(json)
}

/**
 * File an access request for a foreign device.
 *
 * [login] supplies the gateway email header.
 */
public suspend fun HikConnectAPI.requestAccess(
    session: HikConnectSession,
    serial: String,
    login: String,
) {
    val body = JSONValue.obj(
        "subSerial" to serial,
        "permission" to hikConnectRequestedPermission,
        "remark" to "",
        "extPermission" to "",
    )
    val json = request(
        "POST",
        "/customer/proxy/hc/hcxperm/v1/toc/share/request",
        session.apiDomain,
        session.sessionID,
        jsonBody = body,
        headers = HikConnectAPI.gatewayHeaders(login),
    )
    HikConnectAPI.checkAccept(json)
}

/**
 * Pending share access requests.
 */
public suspend fun HikConnectAPI.accessRequests(
    session: HikConnectSession,
    login: String,
): List<HikConnectAccessRequest> {
    val json = request(
        "GET",
        "/customer/proxy/hc/hcxperm/v1/toc/share/get/request?pageStart=0&pageSize=50",
        session.apiDomain,
        session.sessionID,
        headers = HikConnectAPI.gatewayHeaders(login),
    )
    HikConnectAPI.checkAccept(json)
    return HikConnectAPI.accessRequests(json)
}

/**
 * Approve a pending share request by id.
 */
public suspend fun HikConnectAPI.approve(session: HikConnectSession, requestID: Int, login: String) {
    decide("agree", requestID, session, login)
}

/**
 * Refuse a pending share request by id.
 */
public suspend fun HikConnectAPI.refuse(session: HikConnectSession, requestID: Int, login: String) {
    decide("refuse", requestID, session, login)
}

/**
 * The verb becomes part of the path, so "agree" posts to .../share/agree/request and "refuse"
 * posts to .../share/refuse/request.
 */
private suspend fun HikConnectAPI.decide(
    verb: String,
    requestID: Int,
    session: HikConnectSession,
    login: String,
) {
    val path = "/customer/proxy/hc/hcxperm/v1/toc/share/$verb/request"
    val json = request(
        "POST",
        path,
        session.apiDomain,
        session.sessionID,
        jsonBody = JSONValue.obj("shareId" to requestID),
        headers = HikConnectAPI.gatewayHeaders(login),
    )
    HikConnectAPI.checkAccept(json)
}

// --- Parsing ---

/** A missing meta block or a 404 code means this API version has no such route. */
public fun HikConnectAPI.Companion.isNoRoute(json: JSONValue): Boolean {
    // A reply with no meta block counts as no route. A reply with a meta block counts only when
    // its code is exactly 404.
    val meta = json["meta"] ?: return true
    return meta["code"].wholeNumber == 404
}

/**
 * The login goes in the email header. The two number headers are always sent as "0".
 */
public fun HikConnectAPI.Companion.gatewayHeaders(login: String): List<Pair<String, String>> =
    listOf("email" to login, "clientNo" to "0", "customno" to "0")

public fun HikConnectAPI.Companion.lookup(json: JSONValue, serial: String): HikConnectDeviceLookup {
    val meta = json["meta"]
    // A missing meta block or code becomes 0. bindingCode leaves 0 unchanged, so that case falls
    // through to Refused(0, message).
    val rawCode = meta?.get("code").wholeNumber ?: 0
    val deviceInfo = json["searchDeviceInfo"]
    // The offset is removed before matching, so a raw 105001 becomes 5001 and gives OwnedByOther.
    // Refused still reports the raw code.
    val outcome = when (bindingCode(rawCode)) {
        200 -> HikConnectDeviceLookup.Outcome.Free
        5000 -> HikConnectDeviceLookup.Outcome.InYourAccount
        5001 -> HikConnectDeviceLookup.Outcome.OwnedByOther
        else -> HikConnectDeviceLookup.Outcome.Refused(rawCode, meta?.get("message")?.string ?: "")
    }
    // If the device info lacks a serial, the serial the caller asked for is used instead. A
    // missing model or name becomes an empty string.
    return HikConnectDeviceLookup(
        serial = deviceInfo.firstPresent("subSerial", "fullSerial") ?: serial,
        model = deviceInfo.firstPresent("model", "deviceModel") ?: "",
        name = deviceInfo.firstPresent("displayName", "deviceName", "name") ?: "",
        outcome = outcome,
    )
}

/**
 * Keys are tried in order, and empty strings are skipped like absent ones. A null receiver gives
 * null for every key.
 */
private fun JSONValue?.firstPresent(vararg keys: String): String? {
    for (key in keys) {
        val value = this?.get(key)?.string
        if (!value.isNullOrEmpty()) return value
    }
    return null
}

public fun HikConnectAPI.Companion.accessRequests(json: JSONValue): List<HikConnectAccessRequest> {
    // The data field is used only when it is a JSON object. Otherwise the top-level reply is
    // searched for shareToInfos.
    val body = json["data"]?.takeIf { it.obj != null } ?: json
    val entries = body["shareToInfos"]?.array ?: emptyList()
    // Entries without a usable shareId or subSerial are dropped rather than failing the whole
    // list.
    return entries.mapNotNull { entry ->
        val id = entry["shareId"].wholeOrText ?: return@mapNotNull null
        val serial = entry["subSerial"]?.string ?: return@mapNotNull null
        HikConnectAccessRequest(
            shareId = id,
            serial = serial,
            deviceName = entry["deviceName"]?.string ?: "",
            requesterLabel = entry.firstText("shareTo", "shareUserRemark"),
            permission = HikConnectSharePermission(entry["permission"].wholeNumber ?: 0),
        )
    }
}

/** Codes in 100000..109999 carry a 100000 offset over the plain binding code. */
public fun HikConnectAPI.Companion.bindingCode(code: Int): Int =
    if (code in 100_000..109_999) code - 100_000 else code

// --- HikConnectAccount delegators ---

public suspend fun HikConnectAccount.lookup(serial: String): HikConnectDeviceLookup =
    call { session -> api.lookup(session, serial) }

/**
 * Each delegator lets call provide the session. requestAccess, accessRequests, approve and refuse
 * also pass the account login for the headers.
 */
public suspend fun HikConnectAccount.add(serial: String, code: String): Unit =
    call { session -> api.add(session, serial, code) }

public suspend fun HikConnectAccount.requestAccess(serial: String): Unit =
    call { session -> api.requestAccess(session, serial, login) }

public suspend fun HikConnectAccount.accessRequests(): List<HikConnectAccessRequest> =
    call { session -> api.accessRequests(session, login) }

public suspend fun HikConnectAccount.approve(requestID: Int): Unit =
    call { session -> api.approve(session, requestID, login) }

public suspend fun HikConnectAccount.refuse(requestID: Int): Unit =
    call { session -> api.refuse(session, requestID, login) }
