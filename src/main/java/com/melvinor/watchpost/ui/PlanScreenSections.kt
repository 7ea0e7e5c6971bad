package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.LicenseInstallation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs an action on the screen's scope and turns any failure into the shared message. The
 * previous message is cleared before launch, so a stale one never sits beside a new attempt.
 */
internal fun performPlanAction(scope: CoroutineScope, notice: MutableState<String?>, action: suspend () -> Unit) {
    notice.value = null
    scope.launch {
        try {
            action()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (caught: Exception) {
            notice.value = S.licenseFailure(caught)
        }
    }
}

/** The failure message under the account section, or null when there is none. */
internal fun planScreenMessage(notice: MutableState<String?>): String? = notice.value

internal fun setPlanDialogOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

/** A small tinted capsule beside the plan title. */
@Composable
internal fun Chip(text: String, tint: Color) {
    Text(
        text = text,
        color = tint,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = Modifier
            .background(tint.copy(alpha = 0.20f), CircleShape)
            .padding(horizontal = 9.dp, vertical = 2.dp),
    )
}

/** The account: the signed-in address with sign-out and the account page, or the sign-in form. */
@Composable
internal fun planAccountSection(
    center: LicenseCenter,
    host: AppHost,
    scope: CoroutineScope,
    notice: MutableState<String?>,
    column: ColumnScope,
) = with(column) {
    val email = center.email
    if (email != null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(S.signedInAs, color = Theme.textSecondary, fontSize = 13.sp)
                Text(email, color = Color.White, fontSize = 16.sp)
            }
            TextButton(
                onClick = { performPlanAction(scope, notice, signOutAction(center)) },
                enabled = !center.busy,
                content = signOutButtonLabel,
            )
        }
        Divider()
        TextButton(
            onClick = { host.openLink(LicenseCenter.profilePage) },
            modifier = Modifier.padding(start = 4.dp),
            content = manageAccountButtonLabel,
        )
    } else {
        SignInForm(performerOne(scope, notice))
    }
}

/** The licences of the account; a licence whose places are all taken shows them for a replace. */
@Composable
internal fun planLicensesSection(
    center: LicenseCenter,
    scope: CoroutineScope,
    host: AppHost,
    cardOpen: MutableState<Boolean>,
    notice: MutableState<String?>,
    column: ColumnScope,
) = with(column) {
    val selected = remember { mutableStateOf<String?>(null) }
    planSectionContent(center, scope, host, performerTwo(scope, notice), selected)
}

/** Redeem a purchase code; the licences of the account come back with the answer. */
@Composable
internal fun RedeemSection(onRedeem: (suspend () -> Unit) -> Unit) {
    val center = LocalStore.current.license
    val code = remember { mutableStateOf("") }
    Section(S.licenseRedeemTitle, S.licenseRedeemNote) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it.trim().uppercase() },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = redeemPlaceholderText,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, autoCorrectEnabled = false),
            )
            TextButton(
                onClick = { onRedeem(redeemAction(center, code)) },
                enabled = code.value.isNotEmpty() && !center.busy,
                content = redeemButtonLabel,
            )
        }
    }
}

/** The installations of a bought licence; deactivating this phone asks first. */
@Composable
internal fun planInstallsSection(
    installs: List<LicenseInstallation>,
    center: LicenseCenter,
    scope: CoroutineScope,
    rename: MutableState<LicenseInstallation?>,
    notice: MutableState<String?>,
    column: ColumnScope,
) {
    val dialogOpen = remember { mutableStateOf(false) }
    with(column) { InstallationRows(installs, center, scope, dialogOpen, notice) }
    if (dialogOpen.value) {
        AlertDialog(
            onDismissRequest = { setPlanDialogOpen(dialogOpen, false) },
            confirmButton = { PlanButton(scope, center, dialogOpen, notice) },
            dismissButton = { DismissButton(dialogOpen) },
            title = deactivateTitleText,
            text = deactivateNoteText,
        )
    }
}

/** The update check: the automatic switch, the last check and a manual check. Only where the
 *  check can run at all. */
@Composable
internal fun UpdatesSection() {
    val updates = LocalStore.current.updates
    if (!updates.available) return
    val scope = rememberCoroutineScope()
    Section {
        updatesSectionContent(updates, scope)
    }
}
