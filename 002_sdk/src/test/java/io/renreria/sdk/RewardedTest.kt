/*
 * Loads a Rewarded ad past the admob tag that gives no fill, then shows it. It checks the full
 * order of delegate callbacks a host receives. Liftoff bids zero, so only the admob tags compete.
 */
package io.renreria.sdk

import io.renreria.networks.admob.BIDAdmobRewarded
import io.renreria.networks.liftoff.BIDLiftoffSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardedTest : SdkTestSupport() {

    @Test
    fun loadsPastNoFillAndRewardsBeforeHide() {
        BIDLiftoffSDK.bidPrice = 0.0 // liftoff bids nothing: only the two admob tags are left
        startSdk()
        val events = FullscreenEvents()
        val ad = Rewarded(activity)
        ad.setLoadDelegate(events)
        await { "load" in events.names }
        assertEquals(listOf("nofill"), events.failedTags)
        assertTrue(ad.isAdReady())

        ad.showWithDelegate(activity, events)
        await { "display" in events.names }
        val shown = BIDAdmobRewarded.lastShown!!
        assertEquals("adm-r-1", shown.adTag)
        shown.adView!!.performClick()
        shown.closeView!!.performClick()
        await { "hide" in events.names }
        // The first entry is the no-fill failure; reward comes after the click and before hide,
        // once the close view is clicked.
        assertEquals(listOf("failToLoad", "load", "display", "click", "reward", "hide"), events.names)
    }
}
