package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.LicenseCenterStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A center that refuses everything leaves a debug build pointed at it unlicensed: Free, Archive and Tools locked. */
class LicenseSignInTest {
    @Test
    fun refusingCenterLeavesThePlanFree() = runBlocking {
        LicenseCenterStandIn().use { center ->
            // As WatchpostApplication sets up a debuggable build launched with CCTV_LICENSE_SERVER.
            val setup = PlanAccess.setup(
                DistributionChannel.Direct, "https://license.center.example", release = false,
                debugServer = center.url, debugRoots = PlanAccess.testRoots,
            )
            assertTrue(setup.enforced)
            val key = SoftwareInstallKey.generate()
            val client = LicenseClient(setup.server!!, key)

            val signIn = runCatching { client.signIn("someone@example.com", "en", false) }.exceptionOrNull()
            assertTrue(signIn is LicenseRefused)
            assertEquals(403, (signIn as LicenseRefused).status)
            // A word the client doesn't know: LicenseCenter stores no refusal for it.
            assertNull(signIn.reason)
            assertTrue(runCatching { client.trial("Android test") }.exceptionOrNull() is LicenseRefused)
            // The refused nonce stops each request before its action is sent.
            assertEquals(listOf("nonce", "nonce"), center.asked)

            // What LicenseCenter keeps after the refused trial: the signed-in request, no lease, no refusal word.
            val record = LicenseRecord(email = "someone@example.com", trialRequested = true, checkedAt = nowSeconds())
            val standing = LicensePolicy.standing(record, setup, key.fingerprint, nowSeconds())
            assertEquals(LicenseStanding.Unlicensed(null, null), standing)
            val plan = LicensePolicy.plan(standing, record, nowSeconds())!!
            assertEquals(LicenseTier.Free, plan.tier)
            assertEquals(FreeReason.Never, plan.freeReason)
            assertEquals(PlanAction.CheckNow, plan.nextAction)
            assertFalse(PlanAccess.allows(LicenseFeature.Archive, standing))
            assertFalse(PlanAccess.allows(LicenseFeature.Tools, standing))
        }
    }
}
