/*
 * Renders the device maintenance card and an optional restart confirmation dialog. Each choice
 * field shows the value currently read from the model and, when an entry is picked, writes the
 * matching value back under the same section and key. Edits stay in the model until Save runs
 * model.save() in a coroutine. The restart dialog is driven by the two state holders passed in:
 * confirming hides it, marks restartState as Running and hands the restart to the store's
 * background runner.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvinor.watchpost.core.JSONValue
import kotlinx.coroutines.launch

@Composable
private fun MaintenanceSection(
    store: DeviceStore,
    model: SettingsModel,
    restartDialogVisible: MutableState<Boolean>,
    restartState: MutableState<RestartState>,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Offered retention periods; a pick at index 3 stores the number 30.
            val deleteDaysChoices = listOf(5, 10, 15, 30, 60)
            // first: value stored in the device config, second: label shown in the list
            val dayPairs = listOf("Monday" to "Monday", "Tuesday" to "Tuesday", "Wednesday" to "Wednesday", "Thursday" to "Thursday", "Friday" to "Friday", "Saturday" to "Saturday", "Sunday" to "Sunday")
            // Falls back to Sunday when no day is stored.
            val rebootDayValue = model.get("General.AutoMaintain", key("AutoRebootDay")).textOr("Sunday")
            // A stored value that matches no pair's first element shows a dash instead of a day
            // name.
            val rebootDayLabel = dayPairs.firstOrNull { it.first == rebootDayValue }?.second ?: "\u2014"
            val rebootTimeValue = model.get("Camera.Param.[0]", key("maintenance[@class='in']::time")).textOr("")
            // hourText turns the picked index into both the stored text and the list label, so
            // index 7 stores exactly the text listed seventh.
            ChoiceField(
                rebootTimeValue,
                (0..23).map(::hourText)
            ) { idx ->
                model.set("Camera.Param.[0]", key("maintenance[@class='in']::time"), JSONValue.Text(hourText(idx)))
            }
            Spacer(modifier = Modifier.height(12.dp))
            ChoiceField(
                rebootDayLabel,
                dayPairs.map { it.second }
            ) { idx ->
                model.set("General.AutoMaintain", key("AutoRebootDay"), JSONValue.Text(dayPairs[idx].first))
            }
            Spacer(modifier = Modifier.height(12.dp))
            // A missing value shows as "0 days". A stored value outside the choices still appears
            // in the label as it stands.
            val autoDeleteValue = model.get("General.AutoMaintain", key("AutoDeleteFilesDays")).intOr(0)
            ChoiceField(
                "$autoDeleteValue days",
                deleteDaysChoices.map { "$it days" }
            ) { idx ->
                model.set("General.AutoMaintain", key("AutoDeleteFilesDays"), JSONValue.Number(deleteDaysChoices[idx]))
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "These maintenance settings take effect at the next reboot.",
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The scope is tied to this composable, so the save does not block the click handler.
            val scope = androidx.compose.runtime.rememberCoroutineScope()
            TextButton(
                onClick = { scope.launch { model.save() } }
            ) {
                Text("Save")
            }
        }
    }
    if (restartDialogVisible.value) {
        AlertDialog(
            onDismissRequest = { restartDialogVisible.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        restartDialogVisible.value = false
                        restartState.value = RestartState.Running
                        store.background {
                            restartDevice(store, model, restartState)
                        }
                    }
                ) {
                    Text("Restart camera on next startup")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { restartDialogVisible.value = false }
                ) {
                    Text("Close")
                }
            }
        )
    }
}
