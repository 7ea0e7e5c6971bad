/*
 * Lays out the plan screen body from a LicenseCenter, top to bottom: a header with the plan title,
 * caption chip, note and optional action button, then a feature checklist, the account section,
 * licenses and redeem when an email is known, installations for a bought lease, and a key-check
 * row when setup is enforced. Nothing is kept locally beyond remembered click handlers. The
 * notice, cardOpen and rename holders are passed into the section helpers and handlers, and notice
 * is read back through planScreenMessage. Actions run on the given scope.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.LicenseFeature
import com.melvinor.watchpost.core.LicenseInstallation
import com.melvinor.watchpost.core.LicenseLeaseMode
import com.melvinor.watchpost.core.LicenseStanding
import com.melvinor.watchpost.core.PlanAccess
import com.melvinor.watchpost.core.PlanAction
import com.melvinor.watchpost.core.fingerprint
import kotlinx.coroutines.CoroutineScope

// Body of the plan screen: the plan chip and note, the feature list, the account,
// licenses, installations and key check sections.
@Composable
internal fun PlanScreenContent(
    center: LicenseCenter,
    host: AppHost,
    scope: CoroutineScope,
    cardOpen: MutableState<Boolean>,
    notice: MutableState<String?>,
    rename: MutableState<LicenseInstallation?>,
) {
    // A null plan means no license is needed, so the header falls back to S.licenseNoneNeeded and
    // its note and shows no chip or button.
    val plan = center.plan
    Section {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text = plan?.chipTitle ?: S.licenseNoneNeeded,
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The chip appears only when the plan has a caption, and its colour comes from
                // PlanAccess.tint for that plan.
                plan?.let { planValue ->
                    planValue.caption?.let { caption ->
                        Chip(text = caption, tint = PlanAccess.tint(planValue).color)
                    }
                }
            }
            // The note is built from the plan together with center.lease, so the same plan can
            // read differently depending on the lease.
            Text(text = plan?.let { planValue -> planValue.note(center.lease) }
                ?: S.licenseNoneNeededNote,
                color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp)
            // A Manage next action shows no button here, and every other next action gets a
            // non-prominent PlanActionButton.
            if (plan != null && plan.nextAction != PlanAction.Manage) {
                Row(modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    PlanActionButton(plan, prominent = false)
                }
            }
        }
    }
    Section(S.licenseWhatItOpens, S.licenseNeverNeeded) {
        // There is one row per LicenseFeature entry in declaration order, with a divider before
        // every row except the first.
        LicenseFeature.entries.forEachIndexed { index, feature ->
            if (index > 0) Divider()
            // The value from center.allows picks both the icon and its tint: a filled check in
            // Theme.online, or an outlined remove icon in Theme.textTertiary.
            val has = center.allows(feature)
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(text = S.licenseFeatureTitle(feature), color = Color.White, fontSize = 16.sp,
                    modifier = Modifier.weight(1f))
                Icon(
                    imageVector = if (has) Icons.Filled.CheckCircle else Icons.Outlined.RemoveCircleOutline,
                    contentDescription = null,
                    tint = if (has) Theme.online else Theme.textTertiary,
                    modifier = Modifier.size(22.dp)
                )
            }
        }
        // The limits line is added only for an active lease whose limits are non-empty; otherwise
        // the section ends at the last feature row.
        center.activeLease?.takeIf { it.limits.isNotEmpty() }?.let { lease ->
            Divider()
            Text(text = S.licenseLimits(lease), color = Theme.textSecondary,
                fontSize = 14.sp, modifier = Modifier.padding(16.dp))
        }
    }
    Section(S.inboxAccount) { planAccountSection(center, host, scope, notice, this) }
    // planScreenMessage turns the notice into text shown under the account section, and a null
    // result draws nothing.
    planScreenMessage(notice)?.let { message ->
        Text(text = message, color = Theme.offline, fontSize = 14.sp, lineHeight = 19.sp,
            modifier = Modifier.padding(start = 4.dp, top = 10.dp))
    }
    // The licenses and redeem sections appear only once the center has an email.
    if (center.email != null) {
        Section(S.licenseLicenses) {
            planLicensesSection(center, scope, host, cardOpen, notice, this)
        }
        // Keying remember on scope reuses the same redeem handler across recompositions until the
        // scope changes.
        val redeem = remember(scope) { performerOne(scope, notice) }
        RedeemSection(onRedeem = redeem)
    }
    // Installations are listed only when the standing is Licensed with a Bought lease. Any other
    // standing or lease mode gives an empty list, which hides the section below.
    val installs = (center.standing as? LicenseStanding.Licensed)
        ?.lease?.takeIf { it.mode == LicenseLeaseMode.Bought }
        ?.let { center.installs } ?: emptyList()
    if (installs.isNotEmpty()) {
        Section(S.licenseInstallations) {
            planInstallsSection(installs, center, scope, rename, notice, this)
        }
    }
    // The key-check section is drawn only when setup.enforced is true.
    if (center.setup.enforced) Section(null, S.licenseCheckNote) {
        Row(modifier = Modifier.fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(S.licenseThisPhoneKey, color = Color.White, fontSize = 16.sp)
                // Shows the key's fingerprint in monospace, or S.licenseNoKey when the center has
                // no key.
                Text(text = center.key?.fingerprint ?: S.licenseNoKey,
                    color = Theme.textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            // While center.busy is true, a spinner shows and the button below is disabled, so this
            // button cannot start a second check during a running one.
            if (center.busy) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            // checkNowAction(center) is called inside the lambda, so the action is built on each
            // click, while the lambda itself is remembered per scope and center.
            val onCheck: () -> Unit = remember(scope, center) {
                { performPlanAction(scope, notice, checkNowAction(center)) }
            }
            TextButton(onClick = onCheck, enabled = !center.busy, content = checkNowButtonLabel)
        }
    }
    // The updates section always closes the screen, whatever the plan or standing.
    UpdatesSection()
}
