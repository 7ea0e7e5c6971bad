package com.melvinor.watchpost.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the plan, update and inbox jobs: licence standing, release order, sealed envelopes. */
class CenterRulesTest {
    @Test
    fun standingOpensOnlyWhatALeaseOrAHookPlanGives() {
        val setup = PlanAccess.setup(DistributionChannel.Direct, "https://license.center.example", release = true)
        assertTrue(setup.enforced)
        val key = SoftwareInstallKey.generate()
        // A lease that doesn't open with the trusted keys counts as none, and the kept refusal is read back.
        val forged = LicenseRecord(lease = "WPL1.1.e30.e30.e30.e30", refusalText = LicenseRefusal.Revoked.raw)
        val standing = LicensePolicy.standing(forged, setup, key.fingerprint, nowSeconds())
        assertEquals(LicenseStanding.Unlicensed(null, LicenseRefusal.Revoked), standing)
        assertFalse(PlanAccess.allows(LicenseFeature.Archive, standing))
        assertEquals(FreeReason.Revoked, LicensePolicy.plan(standing, forged, nowSeconds())!!.freeReason)
        // A play build trusts no key: nothing is enforced and nothing is locked.
        val play = PlanAccess.setup(DistributionChannel.Play, "https://license.center.example", release = true)
        assertEquals(LicenseStanding.NotRequired, LicensePolicy.standing(forged, play, key.fingerprint, nowSeconds()))
        // Hook plans of debug builds: a home licence opens the archive but not the tools, free opens neither.
        val home = PlanState.sample("paid:home")!!
        assertTrue(PlanAccess.allows(LicenseFeature.Archive, standing, home))
        assertFalse(PlanAccess.allows(LicenseFeature.Tools, standing, home))
        assertFalse(PlanAccess.allows(LicenseFeature.Archive, standing, PlanState.sample("free")!!))
    }

    @Test
    fun releasesOrderByNumberThenStageThenBuild() {
        val installed = ReleaseVersion.ofDisplay("2.9.0 (20)")!!
        val tenth = ReleaseVersion.ofDisplay("2.10.0 (5)")!!
        val beta = ReleaseVersion.ofDisplay("2.10.0 beta (30)")!!
        assertTrue(tenth > installed)
        assertTrue(beta < tenth)
        assertTrue(installed.isUpdated(tenth))
        // A release is never replaced by a beta, however new.
        assertFalse(installed.isUpdated(beta))
        assertEquals(tenth, installed.update(listOf(beta, tenth, ReleaseVersion.ofDisplay("2.9.0 (19)")!!)))
        assertEquals(null, ReleaseVersion.ofDisplay("2.10 (5)"))
    }

    @Test
    fun packageOpensOnlyWithTheKeyItIsSealedTo() {
        val mine = InstallationKey.generate()
        val other = InstallationKey.generate()
        val id = newUUID()
        val data = Envelope.seal(id, "{\"hello\":1}".encodeToByteArray(), listOf(mine.publicKey))
        val opened = Envelope.open(data, mine)
        assertEquals(EnvelopeKind.Package, opened.kind)
        assertEquals("{\"hello\":1}", opened.payload.decodeToString())
        assertEquals(EnvelopeError.NotForThisInstallation, runCatching { Envelope.open(data, other) }.exceptionOrNull())
        assertEquals(EnvelopeError.NeedsKey, runCatching { Envelope.open(data) }.exceptionOrNull())
        val torn = data.decodeToString().replace("\"v\":1", "\"v\":2").encodeToByteArray()
        assertEquals(EnvelopeError.NewerVersion, runCatching { Envelope.open(torn, mine) }.exceptionOrNull())
    }
}
