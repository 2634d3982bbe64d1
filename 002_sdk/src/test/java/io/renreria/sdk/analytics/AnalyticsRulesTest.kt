/*
 * Checks analytics rules one at a time without starting the SDK. It covers which event channels a
 * device joins from the server's events config, and that the token cipher undoes itself. It also
 * checks that the log database caps its queue and how a show session writes its waterfall.
 */
package io.renreria.sdk.analytics

import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.analytics.db.LogDatabase
import io.renreria.stubs.gms.ShadowAdvertisingIdClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsRulesTest {

    @Test
    fun channelsAreSampledByRateOrListedDevice() {
        BIDConfiguration.initialize(RuntimeEnvironment.getApplication())
        fun channels(events: String) = EventChannel.parseChannels(JSONObject("""{"events":$events}"""))
        // A rate of 100 selects main; a rate of 0 leaves verbose out.
        assertEquals(setOf(EventChannel.mainChannel), channels("""{"main":{"rate":100},"verbose":{"rate":0}}"""))
        assertEquals(setOf(EventChannel.verboseChannel),
            channels("""{"main":{},"verbose":{"deviceids":["${ShadowAdvertisingIdClient.DEFAULT_ID}"]}}"""))
        assertEquals("main", EventChannel.channelNameFor("sdk.start"))
        assertEquals("verbose", EventChannel.channelNameFor("get_from_cache"))
    }

    @Test
    fun trackerTokenIsDecodedByTheReversibleCipher() {
        val decoded = TokenCipher.transform("0a1b2c3d4e5f6a7b")
        assertNotEquals("0a1b2c3d4e5f6a7b", decoded)
        // Applying transform twice gives back the input, so the same function both encodes and
        // decodes.
        assertEquals("0a1b2c3d4e5f6a7b", TokenCipher.transform(decoded))
    }

    @Test
    fun queueKeepsTheNewest500Rows() = runBlocking {
        val db = LogDatabase(RuntimeEnvironment.getApplication())
        // The range 0..500 inserts 501 rows; the oldest, e0, is dropped, which leaves 500 rows
        // with e1 first.
        for (i in 0..500) db.insertLog("main", "[]", "e$i")
        val events = db.getAllLogs().map { it.event }
        assertEquals(500, events.size)
        assertEquals("e1", events.first())
    }

    @Test
    fun sessionSummaryWritesTheWaterfallAsAList() {
        // The replay parses "[7, 4]" back into the uid list.
        assertEquals("[7, 4]", AdSession.createShow("s", arrayOf(7, 4), "wf", "banner_320x50").toParams()["waterfall"])
    }
}
