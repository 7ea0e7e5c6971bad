package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.updatesSectionContent(center: UpdateCenter, scope: CoroutineScope) {
    // Automatic updates toggle.
    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the spare width, pushing the switch to the row's end.
        Text(
            S.updateAuto,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 16.sp,
        )
        // The switch is driven only by center.enabled, which persists each change.
        Switch(checked = center.enabled, onCheckedChange = { center.enabled = it })
    }
    Divider()
    // Last-checked + check-now.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Read once so the null test and the formatted time use the same value; null shows the
        // never-checked text.
        val lastChecked = center.lastCheck
        Text(
            lastChecked?.let { S.updateCheckedAt(it) } ?: S.updateNever,
            modifier = Modifier.weight(1f),
            color = Theme.textSecondary,
            fontSize = 14.sp,
        )
        // A manual check; the button greys out once card becomes Checking, and the center ignores
        // a second check while one runs.
        TextButton(
            onClick = {
                scope.launch { center.check(manual = true) }
            },
            // Disabled while a check is in progress.
            enabled = center.card != UpdateCenter.State.Checking,
        ) {
            Text(S.updateCheckNow, color = Theme.accent, fontWeight = FontWeight.SemiBold)
        }
    }
    // Status / result card.
    UpdateCard(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
}
