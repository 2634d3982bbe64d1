package io.renreria.sdk

import io.renreria.networks.admob.BIDAdmobSDK
import io.renreria.networks.liftoff.BIDLiftoffSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : SdkTestSupport() {

    @Test
    fun startFetchesTheConfigAndStartsEachNetwork() {
        // An empty pub id starts nothing.
        RenreriaAds.start("", config(), activity)
        advance(1)
        assertTrue(server.configRequests.isEmpty())
        assertNull(RenreriaAds.networks)
        assertFalse(BIDConfiguration.isSdkInitialized)

        // An ad unit made before the start is set up by it and loads.
        val loaded = mutableListOf<AdInfo?>()
        val delegate = object : BIDFullscreenLoadDelegate {
            override fun didLoad(adInfo: AdInfo?) { loaded.add(adInfo) }
            override fun didFailToLoad(adInfo: AdInfo?, error: Error) {}
        }
        val interstitial = Interstitial(activity).apply { setLoadDelegate(delegate) }

        startSdk()
        assertTrue(BIDConfiguration.isSdkInitialized)
        assertEquals(listOf("/waterfall/v2/PUB/${activity.packageName}-android"), server.configRequests)
        assertEquals(setOf(4, 7), RenreriaAds.networks!!.adapters.map { it.networkId }.toSet())
        // Each id gets its own network: 7 admob, 4 liftoff, each with the server's app id.
        assertTrue(BIDAdmobSDK.instance!!.initialized)
        assertEquals("adm-app-1", BIDAdmobSDK.instance!!.appId)
        assertTrue(BIDLiftoffSDK.instance!!.initialized)
        assertEquals("lif-app-1", BIDLiftoffSDK.instance!!.appId)

        await { interstitial.isAdReady() && loaded.isNotEmpty() }
    }
}
