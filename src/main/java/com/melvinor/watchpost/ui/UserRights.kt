package com.melvinor.watchpost.ui

/** Device right codes mapped to readable titles; unknown codes come back unchanged. */
object UserRights {
    /**
     * Prefixes are tested before the exact-key table. Whatever follows the prefix must parse as an
     * Int, otherwise the key comes back unchanged.
     */
    fun title(key: String, channel: (Int) -> String): String = when {
        // "Monitor_02" calls channel(2). channel gets any integer that parses, including zero or a
        // negative.
        key.startsWith("Monitor_") -> key.removePrefix("Monitor_").toIntOrNull()?.let { chan ->
            S.rightLive(channel(chan))
        } ?: key
        // "Replay_x" is not a number, so it returns "Replay_x" as is.
        key.startsWith("Replay_") -> key.removePrefix("Replay_").toIntOrNull()?.let { chan ->
            S.rightArchive(channel(chan))
        } ?: key
        else -> when (key) {
            "Account" -> tr("Users and groups")
            "AlarmConfig" -> tr("Alarm settings")
            "AutoMaintain" -> tr("Automatic maintenance")
            "Backup" -> tr("Export recordings")
            "ChannelTitle" -> tr("Channel names")
            "CommConfig" -> tr("Serial port settings")
            "DefaultConfig" -> tr("Reset to defaults")
            "DelLog" -> tr("Clear the log")
            "DigitalManager" -> tr("IP channel management")
            "EncodeConfig" -> tr("Encoding settings")
            "GeneralConfig" -> tr("General settings")
            "IPCCamera" -> tr("Camera settings")
            "ImExport" -> tr("Import and export settings")
            "NetConfig" -> tr("Network settings")
            "PTZControl" -> tr("PTZ control")
            "PtzConfig" -> tr("PTZ settings")
            "QueryLog" -> tr("View the log")
            "RecordConfig" -> tr("Recording settings")
            "ShutDown" -> tr("Restart and shut down")
            "StorageManager" -> tr("Disk management")
            "SysInfo" -> tr("System information")
            "SysUpgrade" -> tr("Firmware update")
            "TVadjustConfig" -> tr("Monitor output settings")
            "Talk_01" -> tr("Two-way audio")
            "TourConfig" -> tr("Tour settings")
            "VideoConfig" -> tr("Image settings")
            else -> key
        }
    }
}
