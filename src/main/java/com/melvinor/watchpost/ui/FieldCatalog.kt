/*
 * Maps DVRIP configuration keys and JSON paths to the labels, dropdown options and editing hints
 * that the settings UI shows. title labels a field by its last key. elementTitle labels an array
 * element from its index, the component before it and, for top-level arrays, the block name.
 * choices and numberChoices give the allowed values for string and integer codes. isFlag,
 * isReadOnly, isRisky and bitNames say how a field is edited. Every lookup is a stateless match on
 * exact strings, and an unknown key gives null or false. Every label except raw codes and
 * bracketed indices goes through tr.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.JSONPathComponent
import com.melvinor.watchpost.core.lastKey

/**
 * Человеческие названия полей DVRIP и список допустимых значений для выпадающих списков.
 * Для ключей, которых здесь нет, title возвращает null.
 * Ключи — реальные имена полей прошивки.
 */
object FieldCatalog {

    /**
     * Matching is exact and case-sensitive, so each key is written as the firmware spells it.
     * Several spellings can share one label: "Password" and "PassWord" both give "Password", and
     * "HttpPort" and "HTTPPort" both give "HTTP port". Changing a key's spelling here means its
     * field gets null, which callers see as a field with no catalog name.
     */
    fun title(key: String): String? = when (key) {
        "Enable" -> tr("Enabled")
        "Name" -> tr("Name")
        "Video" -> tr("Video")
        "AudioEnable" -> tr("Audio")
        "IPAddress", "Address" -> tr("Address")
        "Port" -> tr("Port")
        "Password", "PassWord" -> tr("Password")
        "UserName" -> tr("User")
        "Resolution" -> tr("Resolution")
        "Quality" -> tr("Quality")
        "FPS" -> tr("Frames per second")
        "BitRate" -> tr("Bitrate, kbit/s")
        "BitRateControl" -> tr("Bitrate mode")
        "Compression" -> tr("Codec")
        "GOP" -> tr("Keyframe interval, s")
        "MainFormat" -> tr("Main stream")
        "ExtraFormat" -> tr("Sub stream")
        "ServerAddr", "Addr", "ServName", "Server" -> tr("Server")
        "ServerPort" -> tr("Port")
        "Gain" -> tr("Gain")
        "AutoGain" -> tr("Auto gain")
        "ExposureParam" -> tr("Exposure")
        "AeSensitivity" -> tr("Exposure sensitivity")
        "AeMeansure" -> tr("Metering")
        "WhiteBalance" -> tr("White balance")
        "BLCMode" -> tr("Backlight compensation")
        "GainParam" -> tr("Gain")
        "DayNightColor" -> tr("Day/night mode")
        "IRCUTMode" -> tr("IR-cut filter")
        "DncThr" -> tr("Day/night threshold")
        "MonMode" -> tr("Live transport")
        "Interface" -> tr("Interface")
        "IPAdaptive" -> tr("Adjust the address to the recorder’s network")
        "Redundancy" -> tr("Redundancy")
        "Hour" -> tr("Hour")
        "Minute" -> tr("Minute")
        "UseHSDownLoad" -> tr("Fast download")
        "DateFormat" -> tr("Date format")
        "DateSeparator" -> tr("Date separator")
        "TimeFormat" -> tr("Time format")
        "DSTRule" -> tr("Daylight saving time")
        "EventHandler" -> tr("Actions")
        "Level" -> tr("Sensitivity")
        "Mask" -> tr("Recording types")
        "RecordMode" -> tr("Recording mode")
        "Year" -> tr("Year")
        "Month" -> tr("Month")
        "Day" -> tr("Day")
        "Week" -> tr("Week")
        "TimeSection" -> tr("Periods")
        "WorkDay" -> tr("Working days")
        "ShowInfo" -> tr("Show on screen")
        "TCPPort" -> tr("DVRIP port (TCP)")
        "MediaPort" -> tr("DVRIP port")
        "HttpPort" -> tr("HTTP port")
        "HTTPPort" -> tr("HTTP port")
        "SSLPort" -> tr("HTTPS port")
        "MobilePort" -> tr("Mobile port")
        "UseSSL" -> tr("SSL")
        "IsClient" -> tr("RTSP client")
        "IsServer" -> tr("RTSP server")
        "FTPEnable" -> tr("FTP")
        "PacketLength" -> tr("File length, min")
        "PreRecord" -> tr("Pre-record, s")
        "MaxFileLen" -> tr("Largest file, MB")
        "Language" -> tr("Menu language")
        "AutoLogout" -> tr("Auto logout, min")
        "ScreenAutoShutdown" -> tr("Screen off, min")
        "AlarmOutLatch" -> tr("Output hold, s")
        "Covers" -> tr("Privacy masks")
        "Region" -> tr("Zones")
        "MailServer" -> tr("Mail server")
        "SendAddr" -> tr("Sender")
        "Recievers" -> tr("Recipients")
        "WindowAlpha" -> tr("Menu transparency")
        "StreamType" -> tr("Stream")
        "ShowInfoMask" -> tr("Channels to show")
        "DSTStart" -> tr("DST start")
        "DSTEnd" -> tr("DST end")
        "EnCheckTime" -> tr("Camera clock from the recorder")
        "timeMin" -> tr("Offset, minutes west of UTC")
        "ShortMsgEnable" -> tr("SMS")
        "AlarmOutMask" -> tr("Alarm outputs")
        "VoiceType" -> tr("Voice message")
        "BackColor" -> tr("Background color")
        "FrontColor" -> tr("Text color")
        "TourIntv" -> tr("Tour interval, s")
        "MostTime" -> tr("Max. shutter")
        "LeastTime" -> tr("Min. shutter")
        "SerialNo" -> tr("Serial number")
        "MAC" -> tr("MAC address")
        "DevType" -> tr("Device type")
        "HostIP" -> tr("IP address")
        "Submask" -> tr("Subnet mask")
        "GateWay" -> tr("Gateway")
        "SpareAddress" -> tr("Secondary DNS")
        "HostName" -> tr("Host name")
        "UDPPort" -> tr("UDP port")
        "TCPMaxConn" -> tr("Max connections")
        "XMeyeMTU" -> tr("Packet size (MTU)")
        "MaxBps" -> tr("Bandwidth limit")
        "TransferPlan" -> tr("Transfer policy")
        "FirstUserTimeZone" -> tr("Time zone set by user")
        "ApertureMode" -> tr("Iris")
        "VideoEnable" -> tr("Video")
        "VideoFormat" -> tr("Video standard")
        "Channel" -> tr("Channel on the camera")
        "PushInterval" -> tr("Push interval, s")
        "VideoOutPut" -> tr("Video output")
        "LowLuxMode" -> tr("Low-light mode")
        "AutoRebootHour" -> tr("Restart hour")
        "AutoRebootDay" -> tr("Automatic restart")
        "RecordMask" -> tr("Recording channels")
        "ExposureTime" -> tr("Shutter speed")
        "RelativePos" -> tr("Position")
        "EventLatch" -> tr("Event delay, s")
        "RecordLatch" -> tr("Record after event, s")
        "PreviewBlend" -> tr("In live view")
        "EncodeBlend" -> tr("In recordings")
        "MessageEnable" -> tr("Push notification")
        "MultimediaMsgEnable" -> tr("Multimedia message")
        "Decoder" -> tr("Cameras")
        "Deflick", "RejectFlicker" -> tr("Anti-flicker")
        "Protocol" -> tr("Protocol")
        "UpdatePeriod", "Interval" -> tr("Update period, min")
        "IrcutSwap" -> tr("Invert IR-cut filter")
        "AlarmStateEnable" -> tr("Alarm state")
        "LogEnable" -> tr("Write to log")
        "TourMask" -> tr("Tour channels")
        "TourEnable" -> tr("Tour")
        "SnapShotMask" -> tr("Snapshot channels")
        "SnapEnable" -> tr("Snapshot")
        "AutoCheck" -> tr("Check for updates")
        "AutoUpgradeImp" -> tr("Install important updates")
        "Schedule", "TimeSectionArray" -> tr("Schedule")
        "ConnType" -> tr("Connection mode")
        "TipEnable" -> tr("On-screen message")
        "AlarmOutEnable" -> tr("Alarm output")
        "LightRestrainLevel" -> tr("Highlight suppression")
        "CoversNum" -> tr("Number of masks")
        "SynchResolution" -> tr("Sync resolution")
        "RemoteEnable" -> tr("Remote control")
        "Anonymity" -> tr("Anonymous")
        "NatEnable" -> tr("Vendor cloud")
        "Dis" -> tr("Stabilization")
        "Ldc" -> tr("Lens distortion correction")
        "Log" -> tr("Send log entries")
        "MatrixMask" -> tr("Matrix channels")
        "MatrixEnable" -> tr("Matrix")
        "Alarm" -> tr("Send alarms")
        "ChannelTitle", "ChannelTitleEnable" -> tr("Channel name")
        "ChannelTitleAttribute" -> tr("Name in OSD")
        "TimeTitleEnable" -> tr("Time")
        "TimeTitleAttribute" -> tr("Time in OSD")
        "Style" -> tr("Image style")
        "Title" -> tr("Subject")
        "AutoDeleteFilesDays" -> tr("Delete recordings older than, days")
        "MailEnable" -> tr("E-mail")
        "BroadTrends" -> tr("Wide dynamic range (WDR)")
        "BeepEnable" -> tr("Beep")
        "PictureFlip" -> tr("Flip")
        "PictureMirror" -> tr("Mirror")
        "PtzEnable" -> tr("PTZ")
        "FontSize" -> tr("Font size")
        "Night_nfLevel" -> tr("Night noise reduction")
        "Day_nfLevel" -> tr("Day noise reduction")
        "Trusted" -> tr("Allowed addresses")
        "Banned" -> tr("Blocked addresses")
        "MsgtoNetEnable" -> tr("Network message")
        "CheckDiskInterval" -> tr("Disk check, min")
        "Directory" -> tr("Folder")
        "ScreenSaveTime" -> tr("Screen saver, min")
        "VoiceEnable" -> tr("Voice alert")
        "OverWrite" -> tr("When the disk is full")
        "AlarmInfo" -> tr("Alarm text")
        "RecordStateEnable" -> tr("Recording state")
        "RecordEnable" -> tr("Record")
        "ElecLevel" -> tr("Exposure level")
        "MachineName" -> tr("Device name")
        "PreventOverExpo" -> tr("Overexposure protection")
        "SingleConnId" -> tr("Connected camera")
        "CorridorMode" -> tr("Corridor mode")
        "LocalNo" -> tr("Device number")
        "EsShutter" -> tr("Electronic shutter")
        else -> null
    }

    /** Путь `…[i]` превращаем в хвосты вида «Канал 3» / «Период 2». */
    fun elementTitle(path: List<JSONPathComponent>, block: String? = null): String {
        // Only a path that ends in an index names an element. Any other path, including an empty
        // one, comes back as its components joined with "." through their string form, so a caller
        // always gets a non-null string.
        val last = path.lastOrNull() as? JSONPathComponent.Index ?: return path.joinToString(".")
        // i is the zero-based array index. Each label below adds one to it, so index 0 is shown as
        // number 1.
        val i = last.index
        // parent is the component just before the index. It is null when the path holds only the
        // index, and that case reaches the block-based branch below.
        val parent = path.dropLast(1).lastOrNull()
        // The branch is chosen by the parent's type: a named array, an array nested in another
        // array, or a top-level array that has no parent.
        return when (parent) {
            is JSONPathComponent.Key -> when {
                // Arrays under a weekly key hold one entry per day. For example, TimeSection[3]
                // becomes weekday(3), which is "Wednesday", and Mask[0] becomes "Sunday".
                parent.name in weeklyKeys -> weekday(i)
                // RelativePos is read as four slots, x, y, width and height. For example,
                // RelativePos[2] gives "width". An index of 4 or more falls back to the raw form
                // "[4]" instead of throwing.
                parent.name == "RelativePos" ->
                    listOf("x", "y", tr("width"), tr("height")).getOrNull(i) ?: "[$i]"
                // Covers[0] becomes "Mask 1". The 1-based number is passed to tr as the %1
                // argument.
                parent.name == "Covers" -> tr("Mask %1", i + 1)
                // Recievers keeps the key's own spelling, as in title, so the match works.
                parent.name == "Recievers" -> tr("Recipient %1", i + 1)
                // Elements of Schedule are numbered as periods, for example Schedule[1] gives
                // "Period 2".
                parent.name == "Schedule" -> tr("Period %1", i + 1)
                parent.name == "Decoder" -> tr("Camera %1", i + 1)
                // Both address lists share one label form, for example Trusted[0] and Banned[0]
                // both give "Address 1". Any other named array falls through to the generic "No.
                // %1".
                parent.name in listOf("Banned", "Trusted") -> tr("Address %1", i + 1)
                else -> tr("No. %1", i + 1)
            }
            is JSONPathComponent.Index -> when {
                // An index inside another index is labeled as a period only when the component
                // before the outer index is a weekly key. For example, TimeSection[2][1] has the
                // key TimeSection two steps back from the last component, so it gives "Period 2".
                // Any other nested array shows the raw "[i]".
                path.dropLast(1).dropLast(1).lastOrNull().let { it is JSONPathComponent.Key && it.name in weeklyKeys } ->
                    tr("Period %1", i + 1)
                else -> "[$i]"
            }
            else -> if (block != null) {
                // This branch is reached when parent is neither a key nor an index, for example a
                // bare [i] at the top of a block. The block name then picks the noun, so block
                // "NetWork.NetDDNS" with path [0] gives "Service 1". Any block not listed here is
                // treated as per-channel.
                when (block) {
                    "NetWork.NetDHCP" -> tr("Interface %1", i + 1)
                    "NetWork.NetDDNS", "NetWork.NetARSP" -> tr("Service %1", i + 1)
                    "NetWork.AlarmServer" -> tr("Server %1", i + 1)
                    else -> tr("Channel %1", i + 1)
                }
            } else {
                // With no block name, a top-level index is assumed to be a channel, so [2] gives
                // "Channel 3".
                tr("Channel %1", i + 1)
            }
        }
    }

    /**
     * Both branches of elementTitle read this set. Adding a key here makes its elements show as
     * weekdays and the arrays nested in them show as numbered periods.
     */
    private val weeklyKeys = setOf("TimeSection", "Mask")

    /**
     * Index 0 is Sunday, so the week starts on Sunday. An index outside 0..6 gives the same "[i]"
     * form that elementTitle uses for raw indices.
     */
    fun weekday(i: Int): String = when (i) {
        0 -> tr("Sunday")
        1 -> tr("Monday")
        2 -> tr("Tuesday")
        3 -> tr("Wednesday")
        4 -> tr("Thursday")
        5 -> tr("Friday")
        6 -> tr("Saturday")
        else -> "[$i]"
    }

    /** Поле только для чтения. */
    fun isReadOnly(path: List<JSONPathComponent>): Boolean = path.lastKey in setOf("MAC", "SerialNo", "SessionID")

    /** Поле, от изменения которого может пропасть связь. */
    fun isRisky(path: List<JSONPathComponent>): Boolean =
        path.lastKey in setOf("HostIP", "Submask", "GateWay", "TCPPort", "HttpPort", "HTTPPort", "UDPPort", "SSLPort")

    /**
     * Pairs the value written back to the device with the label shown in a dropdown. choices uses
     * String values and numberChoices uses Int values.
     */
    class Choice<T>(val value: T, val title: String)

    /** Варианты для полей со строковым кодом. */
    fun choices(key: String): List<Choice<String>>? = when (key) {
        "TransferPlan" -> listOf(
            Choice("Quality", tr("Prefer quality")),
            Choice("Fluency", tr("Prefer smoothness")),
            Choice("AutoAdapt", tr("Automatic")),
        )
        "BitRateControl" -> listOf(Choice("CBR", tr("Constant (CBR)")), Choice("VBR", tr("Variable (VBR)")))
        "Compression" -> listOf(Choice("H.264", "H.264"), Choice("H.265", "H.265"))
        "MonMode" -> listOf(Choice("TCP", "TCP"), Choice("UDP", "UDP"), Choice("MCAST", tr("Multicast")))
        "DateFormat" -> listOf(
            Choice("YYMMDD", tr("year, month, day")),
            Choice("MMDDYY", tr("month, day, year")),
            Choice("DDMMYY", tr("day, month, year")),
        )
        "DateSeparator" -> listOf(Choice(".", "."), Choice("-", "-"), Choice("/", "/"))
        "TimeFormat" -> listOf(Choice("24", tr("24-hour")), Choice("12", tr("12-hour")))
        "DSTRule" -> listOf(Choice("Off", tr("Off")), Choice("On", tr("On")))
        "VideoFormat" -> listOf(Choice("PAL", "PAL"), Choice("NTSC", "NTSC"))
        "RecordMode" -> listOf(Choice("ConfigRecord", tr("Scheduled")), Choice("ManualRecord", tr("Manual")), Choice("ClosedRecord", tr("Off")))
        "AutoRebootDay" -> listOf(
            Choice("Never", tr("Never")), Choice("EveryDay", tr("Every day")),
            Choice("Monday", tr("Monday")), Choice("Tuesday", tr("Tuesday")), Choice("Wednesday", tr("Wednesday")),
            Choice("Thursday", tr("Thursday")), Choice("Friday", tr("Friday")), Choice("Saturday", tr("Saturday")),
            Choice("Sunday", tr("Sunday")),
        )
        "OverWrite" -> listOf(Choice("OverWrite", tr("Overwrite oldest")), Choice("StopRecord", tr("Stop recording")))
        else -> null
    }

    /** Варианты для числовых кодов. */
    fun numberChoices(key: String): List<Choice<Int>>? = when (key) {
        "WhiteBalance" -> listOf(Choice(0, tr("Automatic")), Choice(1, tr("Indoor")), Choice(2, tr("Outdoor")))
        "DayNightColor" -> listOf(Choice(0, tr("Automatic")), Choice(1, tr("Color")), Choice(2, tr("Black and white")))
        "IRCUTMode" -> listOf(Choice(0, tr("With the IR light")), Choice(1, tr("Automatic")))
        "AeMeansure" -> listOf(Choice(0, tr("Whole picture")), Choice(1, tr("Center")))
        "EsShutter" -> listOf(Choice(0, tr("Off")), Choice(2, tr("Low")), Choice(4, tr("Medium")), Choice(6, tr("High")))
        else -> null
    }

    /** Поля со значением 0/1, которые показываются флажком. */
    fun isFlag(key: String): Boolean = key in setOf(
        "BLCMode", "PictureFlip", "PictureMirror", "RejectFlicker", "ApertureMode",
        "IrcutSwap", "AutoGain", "CorridorMode", "LowLuxMode", "PreventOverExpo",
        "Dis", "Ldc",
    )

    /** Названия битов маски типов записи. */
    fun bitNames(path: List<JSONPathComponent>): List<String>? {
        // Checks whether any component of the path equals a Mask key, using the equality of
        // JSONPathComponent.Key.
        val underMask = path.contains(JSONPathComponent.Key("Mask"))
        // lastKey comes from the core package and gives the key that the path is tested against.
        val key = path.lastKey
        // Both conditions must hold, so only a field whose last key is Mask, under a path that
        // contains Mask, gets bit names. A Mask key that appears elsewhere in the path is not
        // enough when the field itself has a different key.
        return if (underMask && key == "Mask") {
            // Three names are returned in a fixed order, continuous, motion and alarm. Every other
            // path gets null.
            listOf(tr("Continuous"), tr("Motion"), tr("Alarm"))
        } else null
    }
}
