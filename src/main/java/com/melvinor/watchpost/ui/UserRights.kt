/*
 * Turns device right codes into readable titles and draws one user's rights editor from them. A
 * code with a "Monitor_" or "Replay_" prefix and a numeric suffix becomes a live or archive title
 * for that channel, named through the channel callback. Other known codes map to fixed translated
 * titles, and any other code is returned as it is. The editor never changes the permissions it is
 * given: each switch, checkbox or bulk button builds a new XiongmaiPermissions and passes it to
 * onChange. The caller must feed that value back in before the rows show the change.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.XiongmaiPermissions

/** Device right codes mapped to readable titles; unknown codes come back unchanged. */
object UserRights {
    /**
     * The prefix checks run before the fixed table, so a prefixed code never reaches it. For
     * example, "Monitor_3" becomes S.rightLive(channel(3)). "Monitor_x" and a bare "Monitor_" fail
     * toIntOrNull and come back unchanged.
     */
    fun title(key: String, channel: (Int) -> String): String = when {
        key.startsWith("Monitor_") -> key.removePrefix("Monitor_").toIntOrNull()?.let { chan ->
            S.rightLive(channel(chan))
        } ?: key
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

    /**
     * The rights editor of a user: a switch for each of the [general] rights, then live and
     * archive boxes for each of the [channels]. Every change hands a new set to [onChange].
     */
    @Composable
    fun editorRows(
        channels: List<Int>,
        general: List<String>,
        permissions: XiongmaiPermissions,
        onChange: (XiongmaiPermissions) -> Unit,
        channel: (Int) -> String,
        enabled: Boolean,
    ) {
        // The bulk buttons are shown only while editing is allowed; when it is not, the rows below
        // are still drawn but get enabled = false.
        if (enabled) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // Select-all replaces the whole set with every listed general right and every
                // listed channel in both channel sets, so any right held outside these lists is
                // dropped.
                TextButton(
                    onClick = { onChange(XiongmaiPermissions(general.toSet(), channels.toSet(), channels.toSet())) },
                    content = selectAllButtonContent,
                )
                // Select-none replaces the whole set with a XiongmaiPermissions built with no
                // arguments.
                TextButton(onClick = { onChange(XiongmaiPermissions()) }, content = selectNoneButtonContent)
            }
        }
        for (right in general) {
            // The set plus and minus operators mean that adding a right already held, or removing
            // one that is absent, leaves the set unchanged.
            RightRow(title(right, channel), right in permissions.general, enabled) { on ->
                onChange(permissions.copy(general = if (on) permissions.general + right else permissions.general - right))
            }
        }
        for (number in channels) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                Text(channel(number), fontSize = 15.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // The live and archive boxes each change only their own channel set, so a
                    // channel can have live access without archive access, or the other way round.
                    CheckLabel(S.userLive, number in permissions.monitor, enabled) { on ->
                        onChange(permissions.copy(monitor = if (on) permissions.monitor + number else permissions.monitor - number))
                    }
                    CheckLabel(S.userArchive, number in permissions.replay, enabled) { on ->
                        onChange(permissions.copy(replay = if (on) permissions.replay + number else permissions.replay - number))
                    }
                }
            }
        }
    }
}
