package com.melvinor.watchpost.core

import com.melvinor.watchpost.core.DVRIPClient.SetResult
import com.melvinor.watchpost.core.XiongmaiBlock.Group
import com.melvinor.watchpost.core.XiongmaiBlock.Kind

/**
 * Каталог блоков DVR Xiongmai: имя блока, его вид, подпись и группа.
 * По-канальные блоки (`[n]`) строятся отдельно, см. [digitalEncode] и [digitalAbility].
 */
object XiongmaiBlocks {

    /**
     * Entries are kept in display order, grouped by Group, and block() returns the first entry
     * whose name matches exactly, so each name should appear only once in this list.
     */
    val all: List<XiongmaiBlock> = buildList {
        // Short aliases for the three most common kinds; the Status and ChannelTitle entries spell
        // out their kind in full.
        val s = Kind.Config; val st = Kind.State; val a = Kind.Ability

        // — Система —
        add(XiongmaiBlock("General.General", s, "General", Group.System))
        add(XiongmaiBlock("General.Location", s, "Date, time, language", Group.System))
        add(XiongmaiBlock("System.TimeZone", s, "Time zone", Group.System))
        add(XiongmaiBlock("Simplify.Encode", s, "Encoding", Group.System))
        add(XiongmaiBlock("AVEnc.SmartH264V2", s, "Smart codec", Group.System))
        add(XiongmaiBlock("AVEnc.EncodeStaticParam", s, "H.264 profile", Group.System))
        add(XiongmaiBlock("AVEnc.VideoWidget", s, "OSD and privacy masks", Group.System))
        add(XiongmaiBlock("fVideo.GUISet", s, "Monitor interface", Group.System))
        add(XiongmaiBlock("Uart.PTZ", s, "RS485 / PTZ", Group.System))
        add(XiongmaiBlock("Uart.Comm", s, "RS232", Group.System))

        // — Запись —
        add(XiongmaiBlock("Record", s, "Recording and schedule", Group.Record))
        add(XiongmaiBlock("ExtRecord", s, "Sub stream recording", Group.Record))
        add(XiongmaiBlock("Storage.Snapshot", s, "Snapshots", Group.Record))

        // — Тревоги и детекты (видео) —
        add(XiongmaiBlock("Detect.MotionDetect", s, "Motion detection", Group.Alarm))
        add(XiongmaiBlock("Detect.BlindDetect", s, "Camera tampering", Group.Alarm))
        add(XiongmaiBlock("Detect.LossDetect", s, "Video loss", Group.Alarm))
        add(XiongmaiBlock("Detect.HumanDetection", s, "Human detection", Group.Alarm))
        add(XiongmaiBlock("Detect.Analyze", s, "Intelligent analysis", Group.Alarm))
        add(XiongmaiBlock("Alarm.LocalAlarm", s, "Alarm inputs", Group.Alarm))
        add(XiongmaiBlock("Alarm.AlarmOut", s, "Alarm outputs", Group.Alarm))
        // — Тревоги носителя/сети —
        add(XiongmaiBlock("Storage.StorageNotExist", s, "No disk", Group.Alarm))
        add(XiongmaiBlock("Storage.StorageFailure", s, "Disk error", Group.Alarm))
        add(XiongmaiBlock("Storage.StorageLowSpace", s, "Low disk space", Group.Alarm))
        add(XiongmaiBlock("Alarm.NetAbort", s, "Network disconnected", Group.Alarm))
        add(XiongmaiBlock("Alarm.NetIPConflict", s, "IP conflict", Group.Alarm))

        // — Сеть —
        add(XiongmaiBlock("NetWork.NetCommon", s, "Network: address and ports", Group.Network))
        add(XiongmaiBlock("NetWork.NetDHCP", s, "DHCP", Group.Network))
        add(XiongmaiBlock("NetWork.NetDNS", s, "DNS", Group.Network))
        add(XiongmaiBlock("NetWork.NetNTP", s, "NTP", Group.Network))
        add(XiongmaiBlock("NetWork.RTSP", s, "RTSP", Group.Network))
        add(XiongmaiBlock("NetWork.NetEmail", s, "E-mail", Group.Network))
        add(XiongmaiBlock("NetWork.NetFTP", s, "FTP", Group.Network))
        add(XiongmaiBlock("NetWork.NetDDNS", s, "DDNS", Group.Network))
        add(XiongmaiBlock("NetWork.Upnp", s, "UPnP", Group.Network))
        add(XiongmaiBlock("NetWork.NetIPFilter", s, "IP filter", Group.Network))
        add(XiongmaiBlock("NetWork.AlarmServer", s, "Alarm server", Group.Network))
        add(XiongmaiBlock("NetWork.Wifi", s, "Wi-Fi", Group.Network))
        add(XiongmaiBlock("NetWork.PPPoE", s, "PPPoE", Group.Network))
        add(XiongmaiBlock("NetWork.IPAdaptive", s, "Automatic address", Group.Network))
        add(XiongmaiBlock("NetWork.NetMobile", s, "Mobile port", Group.Network))
        add(XiongmaiBlock("NetWork.OnvifPwdCheckout", s, "ONVIF password check", Group.Network))
        add(XiongmaiBlock("NetWork.Nat", s, "Vendor cloud (P2P)", Group.Network))
        // Status.NatInfo is the only Status entry in this list: read() fetches it with readConfig,
        // the same as a Config block, but write() rejects it with code 103.
        add(XiongmaiBlock("Status.NatInfo", Kind.Status, "Cloud status", Group.Network))
        add(XiongmaiBlock("NetWork.PMS", s, "Push to the vendor app", Group.Network))
        add(XiongmaiBlock("NetWork.NetARSP", s, "ARSP", Group.Network))
        add(XiongmaiBlock("NetWork.OnlineUpgrade", s, "Online firmware update", Group.Network))
        add(XiongmaiBlock("NetWork.Net3G", s, "3G modem", Group.Network))
        add(XiongmaiBlock("NetWork.DAS", s, "DAS", Group.Network))
        add(XiongmaiBlock("NetWork.SPVMN", s, "GB28181", Group.Network))
        add(XiongmaiBlock("NetWork.XMHeartBeat", s, "Heartbeat server", Group.Network))
        add(XiongmaiBlock("NetWork.CloudStorage", s, "Cloud recording", Group.Network))

        // — Каналы и изображение —
        add(XiongmaiBlock("ChannelTitle", Kind.ChannelTitle, "Channel names", Group.Channels))
        add(XiongmaiBlock("NetWork.RemoteDeviceV3", s, "Digital channels", Group.Channels))
        add(XiongmaiBlock("NetWork.ChnStatus", s, "Channel status", Group.Channels))
        add(XiongmaiBlock("NetWork.ChnMode", s, "Channel mode", Group.Channels))
        add(XiongmaiBlock("Camera.Param", s, "Camera image", Group.Channels))
        add(XiongmaiBlock("Camera.ParamEx", s, "Image (extra)", Group.Channels))

        // — Обслуживание —
        add(XiongmaiBlock("General.AutoMaintain", s, "Automatic maintenance", Group.Maintenance))

        // — Состояние / информация —
        add(XiongmaiBlock("SystemInfo", st, "System information", Group.State))
        add(XiongmaiBlock("WorkState", st, "Current state", Group.State))
        add(XiongmaiBlock("StorageInfo", st, "Disks", Group.State))

        // — Возможности —
        add(XiongmaiBlock("SystemFunction", a, "Device functions", Group.Abilities))
        add(XiongmaiBlock("EncodeCapability", a, "Encoding capabilities", Group.Abilities))
        add(XiongmaiBlock("MotionArea", a, "Motion detection grid", Group.Abilities))
    }

    /** Блок по точному имени или null. */
    fun block(name: String): XiongmaiBlock? = all.find { it.name == name }

    /**
     * По-канальные блоки (`[n]`, n — номер канала с нуля; в подписи канал с единицы).
     * `DigitalEncode` — настройка, `DigitalAbility` — состояние.
     */
    fun digitalEncode(channel: Int) =
        XiongmaiBlock("NetUse.DigitalEncode.[$channel]", Kind.Config,
            "Camera encoding, channel ${channel + 1}", Group.Channels)

    /**
     * For channel 0 this gives the name "NetUse.DigitalAbility.[0]" and the label "channel 1".
     * Because its kind is Status, it can be read but not written.
     */
    fun digitalAbility(channel: Int) =
        XiongmaiBlock("NetUse.DigitalAbility.[$channel]", Kind.Status,
            "Camera encoding capabilities, channel ${channel + 1}", Group.Channels)
}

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
        // A response with no Ret is treated as success. The result is whatever sits under the
        // block name, which is null if that key is absent.
        if (ret == null || ret == 100) {
            resp[block.name]
        } else if (ret == 607) {
            null
        } else {
            throw DVRIPError.Failure(ret, block.name)
        }
    }
    // If channelTitles gives null, read() returns null. Otherwise each title is wrapped as a Text
    // inside an Array, for example ["Gate", "Yard"] becomes an Array of two Text values.
    XiongmaiBlock.Kind.ChannelTitle -> channelTitles()?.let { v -> JSONValue.Array(v.map { JSONValue.Text(it) }) }
    // Config and Status take the same read path; the two kinds only differ in write().
    XiongmaiBlock.Kind.Config, XiongmaiBlock.Kind.Status -> readConfig(block.name)
}

/** Writes a whole block; only Config and ChannelTitle blocks are writable. */
suspend fun DVRIPClient.write(block: XiongmaiBlock, value: JSONValue): SetResult = when (block.kind) {
    // Before the write, ownFields trims the value; only NetWork.NetDNS is filtered, and every
    // other block is sent as given.
    XiongmaiBlock.Kind.Config -> writeConfig(block.name, DVRIPClient.ownFields(block.name, value))
    // If value has no string array, an empty list of titles is sent.
    XiongmaiBlock.Kind.ChannelTitle -> setChannelTitles(value.stringArray ?: emptyList())
    // The read-only kinds fail here with code 103 and the block name, and nothing is sent to the
    // device.
    XiongmaiBlock.Kind.Status, XiongmaiBlock.Kind.Ability, XiongmaiBlock.Kind.State -> throw DVRIPError.Failure(103, block.name)
}

/**
 * For array Config blocks of unchanged size, writes only the elements that differ from [old];
 * otherwise falls back to a whole-block write.
 */
suspend fun DVRIPClient.write(block: XiongmaiBlock, old: JSONValue, value: JSONValue): SetResult {
    val o = old.array
    val n = value.array
    // Names ending in "]" are per-channel blocks; elementName would add a second index to them, as
    // in "NetUse.DigitalEncode.[0].[1]". A change in size means elements were added or removed,
    // which per-index writes cannot express, so the whole block is written instead.
    if (block.kind != XiongmaiBlock.Kind.Config || block.name.endsWith("]")
        || o == null || n == null || o.size != n.size) {
        return write(block, value)
    }

    // Counts the element writes that have succeeded; the 607 retry below is allowed only while
    // this is 0.
    var wrote = 0
    // Stays Ok unless at least one element write returns RebootRequired, in which case the whole
    // call reports RebootRequired.
    var outcome = SetResult.Ok
    try {
        for (i in n.indices) {
            // Unchanged elements are skipped. If every element is equal, nothing is sent and the
            // call returns Ok.
            if (o[i] == n[i]) continue
            // Each changed element is written under its own name, for example index 2 of "Record"
            // becomes "Record.[2]". These element writes do not go through ownFields.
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
    // A value that is not an object is returned unchanged, even for NetWork.NetDNS.
    val obj = value.obj
    if (block == "NetWork.NetDNS" && obj != null) {
        // Every other key is dropped. If Address or SpareAddress is missing from value, it is
        // simply left out of the result.
        return JSONValue.Object(obj.filterKeys { it == "Address" || it == "SpareAddress" })
    }
    return value
}

/** Name of a single array element of [block], e.g. "Block.[2]". */
fun DVRIPClient.Companion.elementName(block: String, index: Int): String = "$block.[$index]"
