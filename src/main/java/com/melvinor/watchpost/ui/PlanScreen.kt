/*
 * Shows the account's license and subscription state and starts license actions from it. A
 * LaunchedEffect loads the person and their installs once. Until the person arrives the page shows
 * only a progress bar (and the trial note, if any). After that it shows an account card, the
 * device list, one checkout button per billing frequency and a portal button. Every action goes
 * through perform, which launches on the composition's scope and writes any failure message into
 * the shared error state. Revoking first needs a confirmation dialog, which is driven by the
 * confirmRevoke flag.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Plans, trials, revoke, and the subscription portal. */
@Composable
fun PlanScreen(onClose: () -> Unit) {
    val center = LocalStore.current.license
    val host = LocalHost.current
    // Coroutines started through perform belong to this composition, so they are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the latest failure text from perform; each new action clears it first.
    val error = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf<String?>(null) }
    // Any row's Revoke button sets this flag; either dialog button or a dismissal clears it.
    val confirmRevoke = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition and not on
    // recomposition; installs load only after loadPerson returns.
    LaunchedEffect(Unit) {
        center.loadPerson()
        center.loadInstalls()
    }

    val title = S.planAndLicense
    ExchangePage(title, onClose) {
        val person = center.person
        // A null person means the load has not finished, so the card, device list and checkout
        // buttons all wait for it.
        if (person == null) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            // A maxInstalls of zero or less means no cap and shows as ∞. For example, two installs
            // with a maximum of 3 reads "2/3".
            val devices = if (center.maxInstalls > 0) "${center.installs.size}/${center.maxInstalls}" else "∞"
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(person.email, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(S.plan(planTitle(person.plan)), style = MaterialTheme.typography.bodyMedium)
                    // The trial line is shown only when trialEndsDate is non-null.
                    person.trialEndsDate?.let {
                        Text(S.trialEnds(it), style = MaterialTheme.typography.bodySmall)
                    }
                    Text(S.devicesUsed(devices), style = MaterialTheme.typography.bodySmall)
                }
            }

            Text(S.yourDevices, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            if (center.installs.isEmpty()) {
                Text(S.noDevicesYet, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                center.installs.forEach { install ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Install ${install.installID}", style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                            Text(S.firstActivated(install.firstActivatedDate), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        TextButton(onClick = { confirmRevoke.value = true }) {
                            Text(S.revoke)
                        }
                    }
                }
            }

            // Each frequency the provider offers gets its own checkout button, labelled with that
            // frequency's display price.
            center.provider.frequencies.forEach { frequency ->
                Button(
                    onClick = {
                        perform(scope, error) { center.startCheckout(host, frequency) }
                    },
                    enabled = working.value == null,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        S.checkoutButton(
                            frequencyNoun(frequency),
                            center.displayPrice(frequency),
                        )
                    )
                }
            }

            OutlinedButton(
                onClick = { perform(scope, error) { center.openPortal(host) } },
                enabled = working.value == null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(S.manageSubscription) }
        }

        // This sits outside the person check, so the trial offer is visible even while the account
        // is still loading.
        center.provider.trialDays?.let { trialDays ->
            Text(S.freeTrial(trialDays), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    // The dialog is composed only while the flag is true, so hiding it means clearing the flag.
    if (confirmRevoke.value) {
        AlertDialog(
            onDismissRequest = { confirmRevoke.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRevoke.value = false
                    perform(scope, error) { center.revokeInstall(center.persistedInstallID()) }
                }) { Text(S.revoke) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRevoke.value = false }) { Text(S.cancel) }
            },
            title = { Text(S.removeThisDevice) },
            text = { Text(S.removeThisDeviceDetail) },
        )
    }
}

/**
 * Clears the old error, then runs the action in a new coroutine on the given scope. Any Exception
 * other than cancellation becomes a message through S.licenseFailure.
 */
private fun perform(scope: CoroutineScope, error: MutableState<String?>, action: suspend () -> Unit) {
    error.value = null
    scope.launch {
        try {
            action()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (caught: Exception) {
            error.value = S.licenseFailure(caught)
        }
    }
}
