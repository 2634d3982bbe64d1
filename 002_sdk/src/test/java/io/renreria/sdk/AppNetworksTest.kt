/*
 * Checks that networks the app sets in BIDConfiguration still start and serve ads when every
 * waterfall fetch fails. A local server refuses each request and counts them, and the SDK starts
 * against it. The test checks that the Admob SDK got the key and flags while Liftoff stayed unset.
 * It then loads an interstitial from the app's tag and advances the clock to see the fetch
 * retried.
 */
package io.renreria.sdk

import com.sun.net.httpserver.HttpServer
import io.renreria.networks.admob.BIDAdmobSDK
import io.renreria.networks.liftoff.BIDLiftoffSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AppNetworksTest : SdkTestSupport() {

    @Test
    fun appNetworksWorkWhenTheConfigFailsAndTheFetchIsRetried() {
        // A config server that answers every request with an error: first 299 with no body, a
        // status handled by no range, then 503.
        val failedFetches = AtomicInteger()
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            // Closing the exchange ends each response; -1 means no body is sent.
            createContext("/") { it.sendResponseHeaders(if (failedFetches.incrementAndGet() == 1) 299 else 503, -1); it.close() }
            start()
        }
        try {
            val config = BIDConfiguration().apply {
                setWaterfallCustomURL("http://127.0.0.1:${failing.address.port}/waterfall")
                setSDKKey("app-adm-key", BIDNetworkId.Admob)
                setAdTag("app-adm-i", null, BIDNetworkId.Admob, AdFormat.interstitial, 1.0, false)
                enableTestMode()
                enableLogging()
            }
            startSdk(config)
            val sdk = BIDAdmobSDK.instance!!
            assertEquals("app-adm-key", sdk.appId)
            assertTrue(sdk.initialized && sdk.testing && sdk.logging)
            // Liftoff has no app settings here and no config was fetched, so its instance stays
            // null.
            assertNull(BIDLiftoffSDK.instance)

            val loaded = mutableListOf<AdInfo?>()
            val delegate = object : BIDFullscreenLoadDelegate {
                override fun didLoad(adInfo: AdInfo?) { loaded.add(adInfo) }
                override fun didFailToLoad(adInfo: AdInfo?, error: Error) {}
            }
            Interstitial(activity).setLoadDelegate(delegate)
            await { loaded.isNotEmpty() }
            // 7 is Admob's id in BIDNetworkId.
            assertEquals(7, loaded[0]!!.networkId)
            assertEquals("app-adm-i", loaded[0]!!.adTag)

            // The failed fetch is retried after the first backoff delay, 2 s.
            assertEquals(1, failedFetches.get())
            advance(1)
            // One second in, there is still only the first fetch.
            assertEquals(1, failedFetches.get())
            advance(1)
            await { failedFetches.get() == 2 }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            failing.stop(0)
        }
    }
}
