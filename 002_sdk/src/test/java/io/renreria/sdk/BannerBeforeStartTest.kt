/*
 * Checks that an auto refresh interval set on a banner before the SDK starts is kept. The first
 * display comes after start, no further display happens by 44 s, and the second comes at 45 s.
 */
package io.renreria.sdk

import android.view.ViewGroup.LayoutParams
import io.renreria.networks.liftoff.BIDLiftoffSDK
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerBeforeStartTest : SdkTestSupport() {

    @Test
    fun autoRefreshAskedBeforeStartRunsWithItsOwnInterval() {
        BIDLiftoffSDK.bidPrice = 0.0 // liftoff bids nothing: only the two admob tags are left
        val events = BannerEvents()
        val banner = BannerView(activity).banner(AdFormat.banner_320x50)
        activity.addContentView(banner, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        banner.setBannerViewDelegate(events)
        banner.startAutoRefresh(45.0)

        startSdk()
        await { events.displays == 1 }
        advance(44)
        // Lets any show a timer started run through, so a display before 45 s would be counted.
        settle()
        assertEquals(1, events.displays)
        advance(1)
        await { events.displays == 2 }
    }
}
