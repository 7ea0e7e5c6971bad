/*
 * Builds the buttons and per-installation rows for a plan screen, with each row's cancel button
 * chosen by whether that installation is the local watch. Callers own two MutableStates:
 * planDialogOpen, which controls a dialog, and confirmation, which is passed to performPlanAction.
 * Cancelling the local installation only opens the dialog, and PlanButton inside it closes the
 * dialog and then starts deactivating everything. Remote installations are deactivated directly
 * from their row.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvinor.watchpost.core.LicenseInstallation
import com.melvinor.watchpost.R
import com.melvinor.watchpost.core.fingerprint
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.InstallationRows(
    installations: List<LicenseInstallation>,
    center: LicenseCenter,
    scope: CoroutineScope,
    planDialogOpen: MutableState<Boolean>,
    confirmation: MutableState<String?>,
) {
    // A Divider goes before every row except the first, so it separates rows without a leading
    // line.
    installations.forEachIndexed { index, installation ->
        if (index > 0) Divider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the line the width left over, which pushes the button to the row's
            // end.
            InstallLine(installation, center, Modifier.weight(1f))
            // The installation whose fingerprint matches the local key is this watch
            val thisWatch = installation.fingerprint == center.key?.fingerprint
            if (thisWatch) {
                // The local plan is never cancelled here: the click only opens the dialog, and
                // PlanButton does the work.
                TextButton(onClick = remember { { planDialogOpen.value = true } }) {
                    Text(stringResource(R.string.plan_cancel_this_plan))
                }
            } else {
                // The lambda is rebuilt when scope, center or installation changes; confirmation
                // is not a key.
                TextButton(onClick = remember(scope, center, installation) {
                    { performPlanAction(scope, confirmation, deactivateAction(center, installation)) }
                }) {
                    Text(stringResource(R.string.plan_cancel_remote_plan))
                }
            }
        }
    }
}

@Composable
internal fun PlanButton(
    scope: CoroutineScope,
    center: LicenseCenter,
    planDialogOpen: MutableState<Boolean>,
    confirmation: MutableState<String?>,
) {
    TextButton(onClick = remember(scope, center) {
        {
            // The dialog is closed before the deactivate-all action is handed to
            // performPlanAction.
            setPlanDialogOpen(planDialogOpen, false)
            performPlanAction(scope, confirmation, deactivateAllAction(center))
        }
    }) {
        Text(stringResource(R.string.plan_remove_plan))
    }
}

@Composable
internal fun DismissButton(planDialogOpen: MutableState<Boolean>) {
    TextButton(onClick = remember { { setPlanDialogOpen(planDialogOpen, false) } }) {
        Text(stringResource(R.string.action_cancel))
    }
}
