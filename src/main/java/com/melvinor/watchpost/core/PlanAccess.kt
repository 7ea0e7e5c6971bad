package com.melvinor.watchpost.core

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** Trial/paid/expired gating decisions. */
object PlanAccess {

    /** Test root keys by key id, for a debug server. */
    @OptIn(ExperimentalEncodingApi::class)
    val testRoots: Map<Int, ByteArray> by lazy {
        mapOf(0 to Base64.decode("otHgc3s4pCZmDp4SMnG9Mbu8h5Pw7Da5EV1rDlGwytQ="))
    }

    /**
     * Order matters: Play is checked first, so even with a debug server it gets no keys. A debug
     * server then takes effect in release builds too.
     */
    fun setup(
        channel: DistributionChannel,
        center: String,
        release: Boolean,
        debugServer: String? = null,
        debugRoots: Map<Int, ByteArray> = emptyMap(),
    ): LicenseSetup {
        // A Play build trusts no licence keys.
        if (channel == DistributionChannel.Play) return LicenseSetup(debugServer ?: center, LicenseKeys(emptyMap()))
        // A debug server widens the production key ring with its test roots.
        if (debugServer != null) return LicenseSetup(debugServer, LicenseKeys(LicenseKeys.production.keys + debugRoots))
        // Only a release build trusts the production keys.
        if (release) return LicenseSetup(center, LicenseKeys.production)
        // A non-release build with no debug server trusts no keys.
        return LicenseSetup(center, LicenseKeys(emptyMap()))
    }

    /** A trial is offered only when the plan's own next action is to start one. */
    fun offersTrial(plan: PlanState?): Boolean = plan?.nextAction == PlanAction.StartTrial
    /**
     * When hookPlan is given, standing is ignored. Free allows nothing, and "Home" or "HOME"
     * blocks Tools.
     */
    fun allows(feature: LicenseFeature, standing: LicenseStanding, hookPlan: PlanState? = null): Boolean =
        if (hookPlan != null) hookPlan.tier != LicenseTier.Free &&
            // The "home" edition (compared case-insensitively) doesn't include Tools.
            !(feature == LicenseFeature.Tools && hookPlan.edition?.lowercase() == "home")
        else standing.allows(feature)

    /** Why a panel is locked (null when no plan is known): "needs a plan" on the free tier,
     *  otherwise "not in <edition>". */
    fun lock(plan: PlanState?): PlanLock? {
        if (plan == null) return null
        return if (plan.tier == LicenseTier.Free) PlanLock.NeedsPlan else PlanLock.NotInEdition
    }

    /** One colour for the whole plan. Trial is accent while calm, warm once it turns; paid is good
     *  while the licence and its updates both read calm, warm when either turns; a warning moves
     *  everything to warm. */
    fun tint(plan: PlanState): PlanTint = when {
        // Checked first, so a warning turns even the Free tier warm.
        plan.warning -> PlanTint.Warm
        plan.tier == LicenseTier.Free -> PlanTint.Neutral
        plan.tier == LicenseTier.Trial -> if (plan.urgency == PlanUrgency.Calm) PlanTint.Accent else PlanTint.Warm
        else -> if (plan.urgency == PlanUrgency.Calm && plan.updatesUrgency == PlanUrgency.Calm) PlanTint.Good else PlanTint.Warm
    }

    /** Shown only once a plan is known. */
    fun offersPlan(plan: PlanState?): Boolean = plan != null
}
