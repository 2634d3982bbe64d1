package io.renreria.sdk

import android.app.Activity
import io.renreria.networks.liftoff.BIDLiftoffFullscreen
import io.renreria.sdk.analytics.AnalyticsTracker
import io.renreria.sdk.analytics.db.LogDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : SdkTestSupport() {

    private val mainEvents = setOf("sdk.start", "load", "show", "click")

    private fun queued(db: LogDatabase) = runBlocking { db.getAllLogs() }.map { it.event }

    /** The main-channel events received, each with what tells one event from another. */
    private fun received() = server.events.filter { it.getString("event") in mainEvents }.map {
        val p = it.getJSONObject("properties")
        "${it.getString("event")} ${p.opt("network.uid")} ${p.opt("session.id")} ${p.opt("session.time")}"
    }

    @Test
    fun eventsWaitInTheQueueWhileTheTrackerFailsAndReachItOnce() {
        server.trackStatus = 500
        startSdk()
        val db = LogDatabase(activity)
        val interstitial = Interstitial(activity)
        await { interstitial.isAdReady() }
        interstitial.showWithDelegate(activity, null)
        await { BIDLiftoffFullscreen.lastShown?.adView != null }
        BIDLiftoffFullscreen.lastShown!!.adView!!.performClick()
        await { "click" in queued(db) }
        assertTrue(queued(db).containsAll(mainEvents))

        // Each 60 s flush is answered 500: nothing is accepted and the events stay queued.
        val rejected = server.rejectedTrackPosts
        advance(60)
        await { server.rejectedTrackPosts > rejected }
        assertEquals(emptyList<String>(), received())
        assertTrue(queued(db).containsAll(mainEvents))

        // A stopped app does not flush; resuming it sends the queue at once.
        val app = Robolectric.buildActivity(Activity::class.java).setup()
        app.pause().stop()
        val rejectedWhileStopped = server.rejectedTrackPosts
        server.trackStatus = 200
        advance(60)
        Thread.sleep(200)
        assertEquals(rejectedWhileStopped, server.rejectedTrackPosts)
        assertEquals(emptyList<String>(), received())
        app.start().resume()
        await { received().any { it.startsWith("click") } && queued(db).isEmpty() }
        val sent = received()
        assertEquals(1, sent.count { it.startsWith("sdk.start") })
        assertTrue(sent.map { it.substringBefore(' ') }.containsAll(mainEvents))

        // The next flush sends only what came since: nothing already sent goes again. An event
        // stored while that flush runs stays queued for the next one.
        AnalyticsTracker.track("marker", null)
        await { "marker" in queued(db) }
        server.beforeTrackAnswer = {
            server.beforeTrackAnswer = null
            runBlocking { db.insertLog("verbose", "[]", "during") }
        }
        advance(60)
        await { server.events.any { it.getString("event") == "marker" } && "marker" !in queued(db) }
        assertEquals(sent.sorted(), received().sorted())
        assertEquals(listOf("during"), queued(db))
    }
}
