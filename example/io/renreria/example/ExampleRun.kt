package io.renreria.example

import android.content.Intent
import android.os.Looper
import io.renreria.networks.admob.BIDAdmobInterstitial
import io.renreria.networks.admob.BIDAdmobRewarded
import io.renreria.networks.liftoff.BIDLiftoffFullscreen
import io.renreria.sdk.bid.prebid.rendering.networking.modelcontrollers.ModelController
import io.renreria.stubs.server.AdServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the example app under Robolectric against the stand-in server and networks, acts as the
 * user (a click and a close on each full-screen ad, a click on the banner) and prints the log.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val server = AdServer.start()
        System.setProperty(ModelController.URL_PROPERTY, server.bidUrl)
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_WATERFALL_URL, "${server.url}/waterfall/v2/example-pub-id/example-android")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()

        // The user clicks and closes each full-screen ad once it is on screen, and clicks the banner.
        var closed = 0
        var bannerClicked = false
        val end = System.currentTimeMillis() + 30_000
        while ((closed < 2 || !bannerClicked) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            for (ad in listOfNotNull(BIDAdmobInterstitial.lastShown, BIDAdmobRewarded.lastShown, BIDLiftoffFullscreen.lastShown)) {
                val close = ad.closeView ?: continue
                ad.adView?.performClick()
                close.performClick()
                closed++
            }
            if (!bannerClicked && activity.banner.isAdDisplayed()) bannerClicked = activity.banner.getChildAt(0).performClick()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("[example] liftoff shown: ${BIDLiftoffFullscreen.lastShown != null}; events sent to the tracker: ${server.events.size}")
        server.stop()
    }
}
