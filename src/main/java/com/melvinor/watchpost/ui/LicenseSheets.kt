package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvinor.watchpost.core.LicenseFeature
import com.melvinor.watchpost.core.LicenseTier
import com.melvinor.watchpost.core.PlanAccess
import com.melvinor.watchpost.core.PlanAction
import com.melvinor.watchpost.core.PlanLock
import com.melvinor.watchpost.core.PlanState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Hosts the license UI: the account popover and the modal sheet — either the
 * trial opt-in or the "this needs a license" page.
 */
@Composable
fun LicenseHost(hooks: DevHooks? = null) {
    val license = LocalStore.current.license
    val plan = license.plan
    // The account popover needs a known plan to show anything.
    if (plan != null && license.popover) {
        PlanPopover(plan, remember(license) { { license.popover = false } })
    }
    when (val sheet = license.sheet) {
        LicenseSheet.Trial -> TrialSheet(hooks)
        is LicenseSheet.Locked -> LockedSheet(sheet.feature)
        null -> Unit
    }
}

@Composable
private fun TrialSheet(hooks: DevHooks?) {
    val license = LocalStore.current.license
    val scope = rememberCoroutineScope()
    // Three steps, one sheet: the e-mail → a 6-digit code → the answer (what it
    // gave, what comes next). Signed-in users skip straight to starting the trial.
    var email by remember { mutableStateOf("") }
    // The news opt-in defaults to off and never gates the trial.
    var news by remember { mutableStateOf(false) }
    // All form state lives only as long as the sheet is shown; closing and reopening starts again
    // at the e-mail step.
    var code by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    var asked by remember { mutableStateOf(false) }
    // The dev hook CCTV_TRIAL_SHEET=answer opens the sheet on the answer step.
    LaunchedEffect(Unit) {
        // Runs once while the sheet stays in composition; only the exact value "answer" has an
        // effect.
        if (hooks?.value("CCTV_TRIAL_SHEET") == "answer") asked = true
    }
    val plan = license.plan
    // Remembered per license so the same lambda is reused across recompositions.
    val close = remember(license) { { license.sheet = null } }

    // Runs one license step, showing its failure under the form.
    fun perform(step: suspend () -> Unit) {
        // Cleared before the launch so an error from an earlier attempt never stays under the form
        // while a new step runs.
        failure = null
        scope.launch {
            try {
                step()
            } catch (e: CancellationException) {
                // Cancellation has to propagate: the kotlinx CancellationException is this same
                // JVM class, so without the rethrow, leaving the sheet mid-request would be caught
                // below and shown as a failure.
                throw e
            } catch (e: Exception) {
                failure = S.licenseFailure(e)
            }
        }
    }

    // skipPartiallyExpanded opens the sheet fully expanded rather than at half height.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Theme.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Lets long content scroll on small screens.
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Schedule, null, Modifier.size(24.dp), Theme.accent)
                Text(S.trialTitle, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            // Both are needed: the answer is read from the plan, so with no plan yet the form
            // stays even after the step succeeded or the dev hook set asked.
            if (asked && plan != null) {
                TrialAnswer(plan, license)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(S.trialIntro, fontSize = 14.sp, lineHeight = 19.sp)
                    // Say up front that the trial needs an account.
                    if (license.email == null) {
                        Text(
                            S.trialNeedsEmail,
                            color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp,
                        )
                    }
                }
                // Read into a local so the branch below can smart-cast it to non-null;
                // license.email is a property that may change between reads.
                val currentEmail = license.email
                when {
                    // Already signed in: show the account instead of the field.
                    currentEmail != null -> Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            S.signedInAs, color = Theme.textSecondary,
                            fontSize = 14.sp,
                        )
                        Text(currentEmail, fontSize = 14.sp)
                    }
                    // The code takes the e-mail field's place; the link goes back
                    // to the e-mail step.
                    codeSent -> {
                        OutlinedTextField(
                            value = code,
                            onValueChange = {
                                code = it.filter(Char::isDigit).take(6)
                                failure = null // re-typing resets the error from before
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(S.codeLabel) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.NumberPassword,
                            ),
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                S.signInCodeSent(email),
                                modifier = Modifier.weight(1f),
                                color = Theme.textSecondary, fontSize = 13.sp, lineHeight = 17.sp,
                            )
                            // Going back clears the code and any error but keeps the e-mail, so
                            // the field comes back filled in.
                            TextButton(onClick = {
                                codeSent = false
                                code = ""
                                failure = null
                            }) { Text(S.back) }
                        }
                    }
                    else -> {
                        OutlinedTextField(
                            value = email,
                            onValueChange = {
                                email = it.trim()
                                failure = null // re-typing resets the error from before
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(S.emailLabel) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Email,
                            ),
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                S.signInNews,
                                modifier = Modifier.weight(1f),
                                fontSize = 14.sp,
                            )
                            Switch(checked = news, onCheckedChange = { news = it })
                        }
                    }
                }
            }
            failure?.let { Text(it, color = Theme.offline, fontSize = 14.sp, lineHeight = 19.sp) }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner sits beside the buttons, and each action button is disabled while
                // busy.
                if (license.busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                if (asked && plan != null) {
                    // Still free with a purchase as the next step: the buy action
                    // goes first, Done closes.
                    if (plan.tier == LicenseTier.Free && plan.nextAction == PlanAction.Buy) {
                        PlanActionButton(plan, false, close)
                    }
                    Button(onClick = close) { Text(S.done) }
                } else {
                    TextButton(onClick = close) { Text(S.notNow) }
                    when {
                        // Signed in: start the trial directly.
                        license.email != null -> Button(
                            onClick = {
                                perform {
                                    license.startTrial()
                                    // Set only after startTrial returns without throwing; on a
                                    // failure the sheet stays on this step with the error shown.
                                    asked = true
                                }
                            },
                            enabled = !license.busy,
                        ) { Text(S.startTrial) }
                        // Code sent: verify it.
                        codeSent -> Button(
                            onClick = {
                                perform {
                                    license.verify(email, code, trialRequested = true)
                                    // Reached only once the code is accepted; a wrong code leaves
                                    // the code field up for another try.
                                    asked = true
                                }
                            },
                            enabled = code.length >= 6 && !license.busy,
                        ) { Text(S.verifyTrial) }
                        // Otherwise: request a sign-in code.
                        else -> Button(
                            onClick = {
                                perform {
                                    license.signIn(email, news)
                                    // Switching to the code step waits for the request to succeed,
                                    // so a failed send keeps the e-mail field.
                                    codeSent = true
                                }
                            },
                            enabled = email.contains('@') && !license.busy,
                        ) { Text(S.sendCode) }
                    }
                }
            }
        }
    }
}

/** The outcome of the trial request, read from the refreshed plan. */
@Composable
private fun TrialAnswer(state: PlanState, license: LicenseCenter) {
    when (state.tier) {
        LicenseTier.Trial -> AnswerLine(
            S.trialOn(state.endsAt?.let { S.licenseDay(it) }.orEmpty()),
        )
        LicenseTier.Paid -> AnswerLine(S.trialLicenseActive)
        // Not granted: the plan's own note explains why.
        LicenseTier.Free -> Text(state.note(license.lease), fontSize = 14.sp, lineHeight = 19.sp)
    }
}

@Composable
private fun AnswerLine(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), Theme.online)
        Text(text, color = Theme.online, fontSize = 14.sp, lineHeight = 19.sp)
    }
}

/** The "this needs a license" page as a bottom sheet. */
@Composable
private fun LockedSheet(feature: LicenseFeature) {
    val license = LocalStore.current.license
    val close = remember(license) { { license.sheet = null } }
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Theme.background,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LicenseNeeded(feature, Modifier.padding(horizontal = 16.dp), onDone = close)
        }
    }
}

/**
 * The body of the "this needs a license" page, shared by the bottom sheet
 * ([LockedSheet]) and the full screen ([LicenseNeededScreen]). It shows why
 * [feature] is locked and the way to a plan; [onDone] closes whatever hosts
 * this page.
 */
@Composable
fun LicenseNeeded(
    feature: LicenseFeature,
    modifier: Modifier = Modifier,
    onDone: (() -> Unit)? = null,
) {
    val license = LocalStore.current.license
    val plan = license.plan
    val openPlanScreen = LocalOpenPlanScreen.current
    // The lock is worked out even with no plan, so the title can show before the plan is known.
    val lock = PlanAccess.lock(plan)
    Column(
        modifier.fillMaxWidth().padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.Lock,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = Theme.textSecondary,
        )
        // The title differs when the feature isn't in the edition at all.
        Text(
            S.lockedTitle(feature, lock == PlanLock.NotInEdition),
            color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // The explanation and the actions only show once the plan is known.
        if (plan != null) {
            Text(
                when {
                    // Only a missing plan uses the plan's note; otherwise the plan exists but
                    // lacks this feature, and Tools has its own text.
                    lock == PlanLock.NeedsPlan -> plan.note(license.lease)
                    feature == LicenseFeature.Tools -> S.lockedToolsNotInLicense
                    else -> S.lockedNotInLicense
                },
                color = Theme.textSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
            // The local dismiss on the left, the plan actions on the right.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onDone != null) TextButton(onDone) { Text(S.back) }
                // Keyed on plan as well, so the hook reads the current nextAction rather than the
                // one from the first composition.
                PlanActionButton(plan, then = remember(onDone, plan) {
                    // Starting a trial keeps this page open; any other action closes it.
                    { if (onDone == null || plan.nextAction == PlanAction.StartTrial) Unit else onDone() }
                })
                // Closes the host first, so a sheet is dismissed before the plan screen opens over
                // it.
                TextButton(onClick = {
                    onDone?.invoke()
                    openPlanScreen()
                }) { Text(S.allPlans) }
            }
        }
    }
}

/**
 * The "this needs a license" page as its own screen: a header with the
 * feature title and the plan row, then the shared [LicenseNeeded] body.
 */
@Composable
fun LicenseNeededScreen(feature: LicenseFeature) {
    Column(
        Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header: title and plan, no side buttons.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, top = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                S.licenseFeatureTitle(feature),
                modifier = Modifier.weight(1f),
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
            )
            PlanRow()
        }
        // Takes the height left under the header and centres the body in it, scrolling when it
        // doesn't fit.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // No onDone: there is nothing to dismiss on this screen.
            LicenseNeeded(feature)
        }
    }
}
