/*
 * Compose pieces for editing a user's password and rights. One is a bottom sheet that takes a new
 * password twice and passes it to a suspend save callback. The other two are toggle rows, one with
 * a switch and one with a checkbox, that grey their label when disabled. The sheet keeps its own
 * field text and a saving flag, and it closes itself only when the callback returns true. The
 * toggle rows hold no state: they show the caller's checked value and report taps through
 * onChange.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.XiongmaiUser
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PasswordSheet(
    user: XiongmaiUser,
    isOwn: Boolean,
    onDismiss: () -> Unit,
    save: suspend (String) -> Boolean,
) {
    val scope = rememberCoroutineScope()
    // Both fields start empty each time the sheet enters composition, because they are remembered
    // only here.
    var p1 by remember { mutableStateOf("") }
    var p2 by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // Two empty fields count as matching, so the button is enabled while both are blank. With "ab"
    // and "a", mismatch is true, the second field turns red and the button is disabled.
    val mismatch = p1 != p2

    // The sheet cannot be dismissed while a save is in progress.
    val dismiss = remember(onDismiss) { { if (!saving) onDismiss() } }

    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Theme.background,
    ) {
        Column(Modifier.padding(20.dp, 8.dp, 20.dp, 32.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(if (isOwn) "Сменить свой пароль" else "Пароль для ${user.name}", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            OutlinedTextField(value = p1, onValueChange = { p1 = it }, visualTransformation = PasswordVisualTransformation(), singleLine = true, label = { Text("Пароль") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = p2, onValueChange = { p2 = it }, visualTransformation = PasswordVisualTransformation(), singleLine = true, label = { Text("Повторите") }, isError = mismatch, modifier = Modifier.fillMaxWidth())
            Button(onClick = {
                if (!mismatch) {
                    // Setting the flag before launching disables the button on the next
                    // recomposition, so repeated taps during a save do not start more saves.
                    saving = true
                    // This scope belongs to the sheet's composition, so a save still running when
                    // the sheet leaves composition is cancelled.
                    scope.launch {
                        val ok = save(p1)
                        // The flag is cleared before closing. On a false result the sheet stays
                        // open with the typed values so the user can retry.
                        saving = false
                        if (ok) onDismiss()
                    }
                }
            }, enabled = !mismatch && !saving) {
                Text("Сохранить")
            }
        }
    }
}

@Composable
internal fun RightRow(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Column {
        // The title takes the width the switch leaves, so a long title wraps and the switch stays
        // at the right edge.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 16.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                title,
                fontSize = 15.sp,
                color = if (enabled) Color.White else Theme.textSecondary,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp)
            )
            // The switch shows only the caller's value, so the caller must change checked in
            // onChange for the switch to move.
            Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
        }

        // The divider starts 16dp in so it lines up with the title text.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = Theme.separator
        )
    }
}

@Composable
internal fun CheckLabel(
    text: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // Only the checkbox reacts to taps, because the row and its text have no click handling.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange, enabled = enabled)
        Text(
            text,
            fontSize = 14.sp,
            color = if (enabled) Color.White else Theme.textSecondary,
        )
    }
}
