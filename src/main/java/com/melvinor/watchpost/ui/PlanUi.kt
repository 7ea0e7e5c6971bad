/*
 * Renders the current license plan in Compose: a tinted capsule, a tappable row, a bottom sheet
 * with plan details and a button that carries out the plan's next action. Plan data and license
 * state come from LocalStore's license object. The row only sets license.popover. The sheet and
 * the action button read the lease and feature checks, and they write license.sheet or start
 * checkNow. Opening the plan screen goes through LocalOpenPlanScreen, which does nothing unless a
 * host supplies it. Opening links goes through LocalHost.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.LicenseFeature
import com.melvinor.watchpost.core.PlanAccess
import com.melvinor.watchpost.core.PlanAction
import com.melvinor.watchpost.core.PlanState
import com.melvinor.watchpost.core.PlanTint
import kotlinx.coroutines.launch

/** UI-only mapping from a plan tint to a palette colour. */
val PlanTint.color: Color
    get() = when (this) {
        // This when has no else branch, so any new PlanTint value needs its own colour here before
        // it compiles.
        PlanTint.Neutral -> Theme.textSecondary
        PlanTint.Accent -> Theme.accent
        PlanTint.Good -> Theme.online
        PlanTint.Warm -> Theme.warning
    }

/** Action that opens the plan screen; does nothing unless a host provides one. */
val LocalOpenPlanScreen = compositionLocalOf<() -> Unit> { {} }

/** A compact capsule showing the plan — used in the row and the popover. */
@Composable
fun PlanChip(plan: PlanState, modifier: Modifier = Modifier) {
    // The tint is computed once and drives both the text colour and the background. For example,
    // Accent draws accent text on accent at 20% alpha, while Neutral uses a fixed 10% white wash
    // instead of its own colour.
    val tint = PlanAccess.tint(plan)
    // The background is applied before padding, so the capsule fill also covers the 9 dp by 2 dp
    // inset around the text.
    Text(
        text = plan.chipTitle,
        color = tint.color,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = modifier
            .background(
                if (tint == PlanTint.Neutral) Color.White.copy(alpha = 0.10f)
                else tint.color.copy(alpha = 0.20f),
                CircleShape,
            )
            .padding(horizontal = 9.dp, vertical = 2.dp),
    )
}

/**
 * The plan row — chip plus caption. Tapping it asks the license center to show
 * the popover ([PlanPopover]). Shows nothing when the plan isn't offered.
 */
@Composable
fun PlanRow(modifier: Modifier = Modifier) {
    val license = LocalStore.current.license
    val state = license.plan
    // When offersPlan is false the row composes nothing at all, so callers can place it
    // unconditionally.
    if (!PlanAccess.offersPlan(state)) return

    // Tapping only sets license.popover to true; this row never composes PlanPopover itself.
    Row(
        modifier = modifier
            .clickable(onClickLabel = S.planWhereYouStand) { license.popover = true }
            .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The non-null assertion relies on the offersPlan check above having returned early for
        // any plan it does not offer.
        PlanChip(state!!)
        // The caption is optional and ellipsized to one line, so a long caption cannot make the
        // row taller.
        state.caption?.let {
            Text(
                it,
                color = Theme.textSecondary,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Everything about the current plan in one bottom sheet: the chip and caption,
 * the lease note, which features the plan includes, a button into the plan
 * screen and the plan's next action.
 */
@Composable
fun PlanPopover(plan: PlanState, onDismiss: () -> Unit) {
    val license = LocalStore.current.license
    val openPlan = LocalOpenPlanScreen.current

    // With skipPartiallyExpanded the sheet opens straight to full height instead of stopping at a
    // half-open state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Theme.background,
    ) {
        // The column scrolls so a long feature list still fits in the sheet. Because
        // navigationBarsPadding comes last, it insets the content below the 12 dp bottom padding.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlanChip(plan)
                plan.caption?.let {
                    Text(it, color = Theme.textSecondary, fontSize = 14.sp)
                }
            }

            // The note is built from both the plan and license.lease, so the same plan can read
            // differently depending on the lease.
            Text(plan.note(license.lease), color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp)

            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Every LicenseFeature entry is listed, not just the included ones. license.allows
                // decides between a check mark and an outlined remove icon, so the list grows
                // whenever the enum does.
                LicenseFeature.entries.forEach { feature ->
                    val included = license.allows(feature)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Text(
                            S.licenseFeatureTitle(feature), color = Color.White, fontSize = 15.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // The weighted title takes the leftover width, which keeps each 20 dp
                        // status icon against the right edge.
                        Icon(
                            imageVector = if (included) Icons.Filled.CheckCircle else Icons.Outlined.RemoveCircleOutline,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (included) Theme.online else Theme.textTertiary,
                        )
                    }
                }
                // A footer shown under the feature list, whatever the plan includes.
                Text(
                    S.planAlwaysOpen,
                    color = Theme.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }

            // The plan-screen button sits on the left and the plan's action button on the right.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Closes the sheet, then opens the plan screen.
                TextButton(onClick = {
                    onDismiss()
                    openPlan()
                }, content = planUiPlanAndLicenseOpen)
                // The spacer absorbs the free width; when actionTitle is null and no action button
                // appears, it simply fills the rest of the row.
                Spacer(Modifier.weight(1f))
                // Passing onDismiss as then closes the sheet after the action has been dispatched.
                PlanActionButton(plan, then = onDismiss)
            }
        }
    }
}

/**
 * Runs the plan's next action: a trial opens [LicenseSheet.Trial], buying opens
 * the purchase page through `LocalHost`, a check runs in the background, and
 * renew/manage open the plan screen. [then] runs afterwards.
 */
@Composable
fun PlanActionButton(plan: PlanState, prominent: Boolean = true, then: () -> Unit = {}) {
    // No action title means no button is composed, even if nextAction is set.
    val action = plan.actionTitle ?: return
    val license = LocalStore.current.license
    val host = LocalHost.current
    val openPlan = LocalOpenPlanScreen.current
    // CheckNow runs in this composition-bound scope, so the click handler returns without waiting
    // for the check.
    val scope = rememberCoroutineScope()
    // One lambda serves both button styles. then() runs after every branch, including None, and
    // right after a check is launched rather than after it finishes.
    val run = {
        when (plan.nextAction) {
            PlanAction.StartTrial -> license.sheet = LicenseSheet.Trial
            PlanAction.Buy -> host.openLink(LicenseCenter.purchasePage)
            PlanAction.CheckNow -> scope.launch { license.checkNow() }
            PlanAction.Renew, PlanAction.Manage -> openPlan()
            // None does nothing itself, but then() still runs afterwards.
            PlanAction.None -> Unit
        }
        then()
    }
    // prominent only chooses between a filled and an outlined button; the click does the same
    // thing either way.
    if (prominent) {
        Button(onClick = run) { Text(action) }
    } else {
        OutlinedButton(onClick = run) { Text(action) }
    }
}
