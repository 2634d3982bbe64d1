/*
 * Checks rules below the SDK start under Robolectric. EndpointCache picks between a stored link, a
 * custom override and a default URL, and keeps the link across instances. UrlFetcher reports a
 * malformed URL through its callback, and NetworkSettings reads creds given as objects, arrays,
 * strings or numbers. NetworkSdkFactory maps ids to factories, and ExponentialBackoff doubles its
 * delay up to a cap and keeps one timer.
 */
package io.renreria.sdk

import android.os.Looper
import io.renreria.sdk.adapters.AdTagParameters
import io.renreria.sdk.adapters.NetworkSettings
import io.renreria.sdk.api.UrlFetcher
import io.renreria.sdk.mediation.EndpointCache
import io.renreria.sdk.utils.ExponentialBackoff
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules under the start and the endpoint update and retry. */
@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest : SdkTestSupport() {

    /**
     * Builds {update: {link, reset.interval, update.interval}} for applyUpdateJson.
     */
    private fun update(link: String, reset: Int, update: Int) =
        JSONObject().put("update", JSONObject().put("link", link).put("reset.interval", reset).put("update.interval", update))

    @Test
    fun endpointCacheChoosesTheStoredLinkUntilItExpiresAndTheCustomUrlOnlyOnForce() {
        BIDConfiguration.initialize(RuntimeEnvironment.getApplication())
        val cache = EndpointCache().loadWithOverride("http://127.0.0.1:1/custom")
        cache.applyUpdateJson(update("http://127.0.0.1:1/link", 3600, 60))
        // Without force the stored link wins over the override; with force the override wins.
        assertEquals("http://127.0.0.1:1/link", cache.buildWaterfallUrl(false))
        assertEquals("http://127.0.0.1:1/custom", cache.buildWaterfallUrl(true))
        // Update intervals under 300 minutes are raised to 18000 s.
        assertEquals(18000.0, cache.updateInterval, 0.0)
        // The link is kept for the next run.
        assertEquals("http://127.0.0.1:1/link", EndpointCache().loadWithOverride(null).buildWaterfallUrl(true))

        // An expired link gives the default URL and is forgotten.
        cache.clearStored()
        // A reset interval of 0 makes the link expire at once.
        cache.applyUpdateJson(update("http://127.0.0.1:1/old", 0, 18000))
        assertNotEquals("http://127.0.0.1:1/old", cache.buildWaterfallUrl(false))
        // A fresh cache reading null shows the expired link was removed from storage, not just
        // skipped.
        assertNull(EndpointCache().loadWithOverride(null).apiUrl)

        // An update without its link and reset interval is refused.
        assertFalse(cache.applyUpdateJson(JSONObject().put("update", JSONObject().put("update.interval", 18000))))
        assertNull(cache.apiUrl)
    }

    @Test
    fun aMalformedUrlIsReportedLikeAnyFailedFetch() {
        val errors = mutableListOf<Error?>()
        // The string has no scheme; the failure comes back through the callback rather than as a
        // thrown exception.
        UrlFetcher().fetch("not a url") { _, _, error -> errors.add(error) }
        await { errors.isNotEmpty() }
        // single also checks that the callback ran just once.
        assertNotNull(errors.single())
    }

    @Test
    fun networkSettingsReadEveryCredsShape() {
        val creds = JSONObject("""{"a": {"uid": 123, "key": "k"},
            "i": [{"tag": "i-1", "ecpm": {"value": "2.5"}, "iab": 1}, {"tag": 77, "ecpm": {"value": 1}, "iab": 0}],
            "r": {"tag": "r-1", "ecpm": {"value": 4.5}, "iab": "1"},
            "b.320x50": {"tag": "b-1", "ecpm": {"value": "x"}}}""")
        var parsed: NetworkSettings? = null
        NetworkSettings().parseNetwork(JSONObject().put("network", JSONObject().put("name", "admob").put("creds", creds)), 7) { s, _ -> parsed = s }
        val settings = parsed!!
        // The numeric uid 123 comes back as the string "123".
        assertEquals("123", settings.uid)
        // Tag 77 becomes "77", ecpm "2.5" parses to 2.5, and iab 1 or 0 becomes true or false.
        assertEquals(listOf(AdTagParameters("i-1", 2.5, true), AdTagParameters("77", 1.0, false)), settings.interstitialTags)
        // A single object gives a one-item list, and iab "1" as a string also counts as true.
        assertEquals(listOf(AdTagParameters("r-1", 4.5, true)), settings.rewardedTags)
        // An unreadable ecpm gives null and a missing iab gives false; the tag is still kept.
        assertEquals(listOf(AdTagParameters("b-1", null, false)), settings.banner320x50Tags)
        // A format key absent from creds gives an empty list.
        assertEquals(emptyList<AdTagParameters>(), settings.banner300x250Tags)

        // Without the app credentials the network is refused.
        var error: Error? = null
        NetworkSettings().parseNetwork(JSONObject().put("network", JSONObject().put("creds", JSONObject())), 7) { _, e -> error = e }
        assertNotNull(error)
    }

    @Test
    fun eachNetworkIdHasItsFactory() {
        val expected = listOf(
            ApplovinNetworkSdkFactory::class, ApplovinMaxNetworkSdkFactory::class, UnityAdapterFactory::class,
            LiftOffNetworkAdapter::class, null, ChartboostNetworkProvider::class, AdmobNetworkSdkFactory::class,
            StartIoNetworkSdkFactory::class, DigitalTurbineNetworkProvider::class, FacebookNetworkAdapter::class,
            MyTargetNetworkSdkFactory::class, YandexAdapterFactory::class, BigoAdsNetworkProvider::class,
            IronSourceNetworkAdapter::class, MintegralAdapterFactory::class, InMobiNetworkAdapter::class, null)
        // Ids 1 to 17 are tried: 5 and 17 have no factory, matching the gap in BIDNetworkId and
        // its last id, 16.
        assertEquals(expected, (1..17).map { NetworkSdkFactory.createFactory(it)?.let { f -> f::class } })
    }

    @Test
    fun backoffDoublesUpToAMinuteAndOnlyTheLastTimerFires() {
        var fired = 0
        val backoff = ExponentialBackoff { fired++ }
        // Seven reschedules give 2 doubling up to 64, and the delay then stays at 64.
        assertEquals(listOf(2.0, 4.0, 8.0, 16.0, 32.0, 64.0, 64.0), (1..7).map { backoff.reschedule(false); backoff.delay })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64))
        // Seven timers were scheduled, but only one fires within the 64 s.
        assertEquals(1, fired)
        // reschedule(true) leaves the delay at 64, and the next reschedule(false) starts again at
        // 2.
        backoff.reschedule(true)
        assertEquals(64.0, backoff.delay, 0.0)
        backoff.reschedule(false)
        assertEquals(2.0, backoff.delay, 0.0)
    }
}
