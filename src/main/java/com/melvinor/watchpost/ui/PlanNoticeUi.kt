/*
 * Renders a floating card for the license's pending plan notice, taking the store, plan-screen
 * opener and host from composition locals. Nothing is drawn unless a plan is offered, both plan
 * and notice exist, and no update card is already showing. Once shown, it reports the notice as
 * shown, keyed on the notice key, then lays out the title, an optional subtitle and the body built
 * from the notice and plan. Each action either calls license.dismissNotice itself or passes it on
 * as the follow-up step.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvinor.watchpost.core.PlanAccess
import com.melvinor.watchpost.core.PlanNotice
import com.melvinor.watchpost.core.PlanTint

/**
 * A small, dismissible card that surfaces the license's pending plan notice.
 * Actions route to the plan screen, the licenses page, or simply dismiss the notice.
 * Hidden when the `CCTV_PLAN_NOTICE` dev hook is "off".
 */
@Composable
fun PlanNoticeCard(hooks: DevHooks?, modifier: Modifier = Modifier) {
    val store = LocalStore.current
    val license = store.license
    val plan = license.plan
    val notice = license.notice
    // A null hooks object skips this check entirely, so the card can still appear.
    if (hooks?.value("CCTV_PLAN_NOTICE") == "off") return
    // Besides gating on whether the plan is offered, the null checks let plan and notice be used
    // as non-null values in the layout below.
    if (!PlanAccess.offersPlan(plan) || plan == null || notice == null) return
    // An update card is already on screen; don't stack this notice over it.
    if (store.updates.card != null) return

    // Mark the notice as shown once per notice key.
    LaunchedEffect(notice.key) { license.noticeShown(notice) }

    val openPlanScreen = LocalOpenPlanScreen.current
    val host = LocalHost.current

    Surface(
        modifier = modifier
            .padding(horizontal = 12.dp)
            .widthIn(max = 420.dp),
        shape = RoundedCornerShape(14.dp),
        color = Theme.panel,
        border = BorderStroke(1.dp, Theme.separator),
        shadowElevation = 8.dp,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                notice.title,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color.White,
            )
            // A null subtitle leaves out the warm-tinted line, so the column holds only the title
            // and body.
            notice.subtitle(plan)?.let {
                Text(it, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = PlanTint.Warm.color)
            }
            Text(
                notice.body(plan),
                fontSize = 13.sp, color = Theme.textSecondary, lineHeight = 18.sp,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Revoked and Deactivated dismiss the notice before opening the plan screen, while
                // UpdatesEnding opens the licenses page first and then dismisses. Every other kind
                // falls back to the plan's own action button, with dismissal passed as its
                // follow-up.
                when (notice.kind) {
                    PlanNotice.Kind.Revoked, PlanNotice.Kind.Deactivated ->
                        Button(onClick = { license.dismissNotice(); openPlanScreen() }, content = planChooseLicense)
                    PlanNotice.Kind.UpdatesEnding ->
                        Button(onClick = {
                            host.openLink(LicenseCenter.licensesPage)
                            license.dismissNotice()
                        }, content = planRenewUpdates)
                    else -> PlanActionButton(plan, then = { license.dismissNotice() })
                }
                TextButton(onClick = { license.dismissNotice() }) {
                    // Welcome notices get the planStayOnFree label and all other kinds get
                    // planNotNow. Either way, this button only dismisses the notice.
                    Text(if (notice.kind == PlanNotice.Kind.Welcome)
                        S.planStayOnFree else S.planNotNow)
                }
            }
        }
    }
}
