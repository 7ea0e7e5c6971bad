package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.JSONValue
import kotlinx.coroutines.launch

private const val maintain = "General.AutoMaintain"
private val deleteDays = listOf(0, 1, 2, 3, 4, 5, 6, 7, 10, 14, 15, 20, 30, 60, 90)

@Composable
fun MaintenanceSection(model: SettingsModel) {
    LoadBlocks(model, SettingsSection.Maintenance)
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    var confirmRestart by remember { mutableStateOf(false) }
    val restartState = remember { mutableStateOf<RestartState>(RestartState.Idle) }
    var restart by restartState
    val reboots = listOf("Never" to S.maintNever, "EveryDay" to S.maintEveryDay,
        "Monday" to S.maintMonday, "Tuesday" to S.maintTuesday,
        "Wednesday" to S.maintWednesday, "Thursday" to S.maintThursday,
        "Friday" to S.maintFriday, "Saturday" to S.maintSaturday,
        "Sunday" to S.maintSunday)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val c = model.state(maintain)
        if (c is SettingsModel.BlockState.Loaded) {
            // A missing binding falls back to "", 0 and 0. A zero delete age is shown as "Never".
            val day = model.binding(maintain, key("AutoRebootDay"))?.string ?: ""
            val hour = model.binding(maintain, key("AutoRebootHour"))?.int ?: 0
            val days = model.binding(maintain, key("AutoDeleteFilesDays"))?.int ?: 0
            FormHeader(S.maintAutoRestart)
            // A stored day that is not one of the known keys is appended as its own raw label, so
            // it still shows as the current choice and picked indexes still map back to a key. For
            // example, "Holiday" gives ten items, the last labelled "Holiday". An empty day is not
            // appended, so the field shows an empty label.
            val dayItems = if (day.isEmpty() || reboots.any { it.first == day }) reboots else reboots + (day to day)
            FormRow(S.maintRestart) {
                ChoiceField(dayItems.firstOrNull { it.first == day }?.second ?: day,
                    dayItems.map { it.second }, { model.set(maintain, key("AutoRebootDay"), JSONValue.Text(dayItems[it].first)) })
            }
            // The hour only applies when a restart day is set, so it is hidden for "Never". An
            // empty day still shows it.
            if (day != "Never") {
                // Hour picker, 0…23.
                FormRow(S.maintTime) {
                    ChoiceField(hourText(hour), (0 until 24).map { hourText(it) },
                        remember(model) { { model.set(maintain, key("AutoRebootHour"), JSONValue.Number(it)) } })
                }
            }
            FormNote(S.maintRestartNote)

            FormHeader(S.maintDeleteHeader)
            // A stored value outside the preset list is merged in and sorted, so it can be shown
            // and re-picked. For example, 45 lands between 30 and 60.
            val dayOptions = if (days in deleteDays) deleteDays else (deleteDays + days).sorted()
            FormRow(S.maintDeleteOlder) {
                ChoiceField(if (days == 0) S.maintNever
                    else S.maintDays(days),
                    dayOptions.map { if (it == 0) S.maintNever else S.maintDays(it) },
                    remember(model, dayOptions) { { model.set(maintain, key("AutoDeleteFilesDays"), JSONValue.Number(dayOptions[it])) } })
            }
            FormNote(S.maintDeleteNote)
        } else if (c == SettingsModel.BlockState.Unsupported) {
            FormNote(S.maintUnsupported)
        } else if (c is SettingsModel.BlockState.Failed) {
            FormNote(c.message, Theme.warning, true)
            // Reads the block again; a device without it leaves the section unsupported.
            TextButton(onClick = remember(scope, model) { { scope.launch { loadAutoMaintain(model) } } }, modifier = Modifier.padding(start = 8.dp), content = tryAgainButtonContent)
        } else {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }

        // This section sits outside the block-state branches, so a manual restart stays available
        // while settings are loading, have failed or are unsupported.
        FormHeader(S.maintRestartHeader)
        Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            OutlinedButton(onClick = { confirmRestart = true },
                enabled = restart != RestartState.Running, content = restartDeviceButtonContent)
            when (val r = restart) {
                RestartState.Running ->
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                RestartState.Sent -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Check, contentDescription = null,
                        modifier = Modifier.size(16.dp), tint = Theme.online)
                    Text(S.restartSent, color = Theme.online,
                        fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp))
                }
                is RestartState.Failed -> Text(r.message, color = Theme.offline, fontSize = 13.sp, maxLines = 3)
                RestartState.Idle -> {}
            }
        }
        FormNote(S.maintRestartWarning)
        Spacer(Modifier.size(24.dp))
    }
    if (confirmRestart) {
        AlertDialog(onDismissRequest = { confirmRestart = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRestart = false
                    restart = RestartState.Running
                    scope.launch { restartDevice(store, model, restartState) }
                }, content = restartConfirmButtonContent)
            },
            dismissButton = { TextButton(onClick = { confirmRestart = false }, content = restartCancelButtonContent) },
            title = restartDialogTitle,
            text = restartDialogText)
    }
}

/**
 * Formats an hour as a two-digit time on the hour, e.g. 7 gives "07:00" and 23 gives "23:00".
 */
private fun hourText(hour: Int): String = hour.toString().padStart(2, '0') + ":00"
