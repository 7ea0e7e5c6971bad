package com.melvinor.watchpost.core

import com.melvinor.watchpost.core.DVRIPClient.SetResult

/**
 * Per-block read and write semantics. Ability blocks are read with readAbility, State blocks
 * with a SystemInfo call, ChannelTitle blocks through channelTitles, and the rest with readConfig.
 */
suspend fun DVRIPClient.read(block: XiongmaiBlock): JSONValue? = when (block.kind) {
    XiongmaiBlock.Kind.Ability -> readAbility(block.name)
    XiongmaiBlock.Kind.State -> {
        // Ret 607 is reported as no data; any other code besides 100 is a failure.
        val resp = call(DVRIPClient.MessageID.SystemInfo.rawValue, block.name)
        val ret = resp["Ret"]?.int
        // A missing Ret is treated like 100, so the block's field is returned as is.
        if (ret == null || ret == 100) {
            resp[block.name]
        } else if (ret == 607) {
            null
        } else {
            throw DVRIPError.Failure(ret, block.name)
        }
    }
    XiongmaiBlock.Kind.ChannelTitle -> channelTitles()?.let { v -> JSONValue.Array(v.map { JSONValue.Text(it) }) }
    XiongmaiBlock.Kind.Config, XiongmaiBlock.Kind.Status -> readConfig(block.name)
}

/** Writes a whole block; only Config and ChannelTitle blocks are writable. */
suspend fun DVRIPClient.write(block: XiongmaiBlock, value: JSONValue): SetResult = when (block.kind) {
    XiongmaiBlock.Kind.Config -> writeConfig(block.name, DVRIPClient.ownFields(block.name, value))
    // A value that is not a string array writes an empty title list.
    XiongmaiBlock.Kind.ChannelTitle -> setChannelTitles(value.stringArray ?: emptyList())
    XiongmaiBlock.Kind.Status, XiongmaiBlock.Kind.Ability, XiongmaiBlock.Kind.State -> throw DVRIPError.Failure(103, block.name)
}

/**
 * For array Config blocks of unchanged size, writes only the elements that differ from [old];
 * otherwise falls back to a whole-block write.
 */
suspend fun DVRIPClient.write(block: XiongmaiBlock, old: JSONValue, value: JSONValue): SetResult {
    val o = old.array
    val n = value.array
    // A name ending in "]" already addresses one element, so it is never split again; a changed
    // array size also needs the whole block.
    if (block.kind != XiongmaiBlock.Kind.Config || block.name.endsWith("]")
        || o == null || n == null || o.size != n.size) {
        return write(block, value)
    }

    // Counts element writes so the 607 fallback below is taken only while nothing has been changed
    // yet.
    var wrote = 0
    var outcome = SetResult.Ok
    try {
        for (i in n.indices) {
            if (o[i] == n[i]) continue
            // One element reporting RebootRequired makes the whole result RebootRequired, even if
            // later elements return Ok.
            if (writeConfig(DVRIPClient.elementName(block.name, i), n[i]) == SetResult.RebootRequired)
                outcome = SetResult.RebootRequired
            wrote++
        }
        return outcome
    } catch (e: DVRIPError.Failure) {
        // A 607 before any element was written: retry as a whole-block write.
        if (wrote == 0 && e.code == 607) return write(block, value)
        throw e
    }
}

/** For NetWork.NetDNS, keeps only the Address and SpareAddress fields of [value]. */
fun DVRIPClient.Companion.ownFields(block: String, value: JSONValue): JSONValue {
    val obj = value.obj
    if (block == "NetWork.NetDNS" && obj != null) {
        // Every other key is dropped before writing, even when present in value.
        return JSONValue.Object(obj.filterKeys { it == "Address" || it == "SpareAddress" })
    }
    return value
}

/** Name of a single array element of [block], e.g. "Block.[2]". */
fun DVRIPClient.Companion.elementName(block: String, index: Int): String = "$block.[$index]"
