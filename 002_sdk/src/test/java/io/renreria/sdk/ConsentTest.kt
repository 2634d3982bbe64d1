/*
 * Checks that consent set through BIDConsent reaches the started ad networks. The values held
 * before the start are handed over at init, and each later change is forwarded to both networks.
 * Setting a value that is already held sends nothing. The admob network's consents list counts the
 * deliveries, so its size stays flat for repeated values and grows by one for a real change.
 */
package io.renreria.sdk

import io.renreria.networks.admob.BIDAdmobSDK
import io.renreria.networks.liftoff.BIDLiftoffSDK
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentTest : SdkTestSupport() {

    /**
     * Flattens a consent into [GDPR, CCPA, COPPA], so a null consent compares as three nulls.
     */
    private fun BIDConsent?.values() = listOf(this?.GDPR, this?.CCPA, this?.COPPA)

    @Test
    fun consentReachesTheNetworksOnlyWhenItChanges() {
        BIDConsent.setGDPR(true)
        startSdk()
        val admob = BIDAdmobSDK.instance!!
        val liftoff = BIDLiftoffSDK.instance!!
        // The consent held at the start is given at init.
        assertEquals(listOf(true, null, null), admob.consent.values())
        assertEquals(listOf(true, null, null), liftoff.consent.values())

        BIDConsent.setCCPA(false)
        BIDConsent.setCOPPA(true)
        assertEquals(listOf(true, false, true), admob.consent.values())
        assertEquals(listOf(true, false, true), liftoff.consent.values())

        // The same values again reach no network.
        val given = admob.consents.size
        BIDConsent.setGDPR(true)
        BIDConsent.setCCPA(false)
        BIDConsent.setCOPPA(true)
        assertEquals(given, admob.consents.size)

        // GDPR goes from true to false: exactly one delivery, carrying the other two values
        // unchanged.
        BIDConsent.setGDPR(false)
        assertEquals(given + 1, admob.consents.size)
        assertEquals(listOf(false, false, true), admob.consent.values())
    }
}
