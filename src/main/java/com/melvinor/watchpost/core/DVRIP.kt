/*
 * Extension functions on DVRIPClient that build a JSON body keyed by the operation name, send it
 * through request, and turn the reply into a value or an exception. Most of them treat ret 100 as
 * success. Otherwise they throw DVRIPError.Failure with ret, or -1 when ret is absent, and the
 * operation name.
 */
package com.melvinor.watchpost.core

import com.melvinor.watchpost.core.DVRIPClient.MessageID
import kotlin.time.Duration.Companion.seconds

suspend fun DVRIPClient.deviceTime(): String {
    val response = request(MessageID.TimeQuery, JSONValue.obj("Name" to "OPTimeQuery"))
    val time = response.body["OPTimeQuery"]?.string
    // A missing time string fails even when ret is 100.
    if (response.ret != 100 || time == null) throw DVRIPError.Failure(response.ret ?: -1, "OPTimeQuery")
    return time
}

suspend fun DVRIPClient.setDeviceTime(time: String) {
    val value = JSONValue.obj("Name" to "OPTimeSetting", "OPTimeSetting" to time)
    val response = request(MessageID.Machine, value)
    if (response.ret != 100) throw DVRIPError.Failure(response.ret ?: -1, "OPTimeSetting")
}

suspend fun DVRIPClient.reboot() {
    val response = request(MessageID.Machine, DVRIPClient.rebootRequest)
    if (response.ret != 100) throw DVRIPError.Failure(response.ret ?: -1, "OPMachine")
}

suspend fun DVRIPClient.exportConfig(): ByteArray {
    // 1542 is the config export message id
    val response = request(1542, JSONValue.obj("Name" to "OPConfigExport"), timeout = 60.seconds)
    // Success depends on a non-empty raw payload, not on ret; a null or empty payload throws.
    return response.raw?.takeIf { it.isNotEmpty() } ?: throw DVRIPError.Failure(response.ret ?: -1, "OPConfigExport")
}

suspend fun DVRIPClient.queryLog(begin: String, end: String, position: Int = 0, type: String = "LogAll"): List<LogEntry> {
    val value = JSONValue.obj(
        "Name" to "OPLogQuery",
        "OPLogQuery" to mapOf("BeginTime" to begin, "EndTime" to end, "LogPosition" to position, "Type" to type)
    )
    val response = request(MessageID.LogQuery, value)
    when (response.ret) {
        100 -> Unit
        // These two codes give an empty list instead of an error.
        119, 109 -> return emptyList()
        else -> throw DVRIPError.Failure(response.ret ?: -1, "OPLogQuery")
    }
    val array = response.body["OPLogQuery"]?.array ?: emptyList()
    return array.map {
        // Missing fields default to 0 or an empty string, so each array element still yields a
        // LogEntry.
        LogEntry(it["Position"]?.int ?: 0, it["Time"]?.string ?: "", it["Type"]?.string ?: "", it["User"]?.string ?: "", it["Data"]?.string ?: "")
    }
}

suspend fun DVRIPClient.check(service: ServiceCheck, settings: JSONValue) {
    val name = service.requestName
    val response = request(
        service.id.rawValue,
        JSONValue.obj("Name" to name, name to settings),
        timeout = 40.seconds
    )
    // A null ret passes silently; only a present ret other than 100 throws.
    response.ret?.takeIf { it != 100 }?.let { throw DVRIPError.Failure(it, name) }
}

val DVRIPClient.Companion.rebootRequest: JSONValue
    get() = JSONValue.obj("Name" to "OPMachine", "OPMachine" to mapOf("Action" to "Reboot"))
