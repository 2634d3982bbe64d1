package io.renreria.sdk

import android.app.Activity
import android.os.Looper
import io.renreria.sdk.bid.prebid.rendering.networking.modelcontrollers.ModelController
import io.renreria.stubs.server.AdServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the stand-in ad server and an activity for each test, and drives the main looper while
 * the SDK's IO work and callbacks run. Each test class runs in a JVM of its own (surefire).
 */
abstract class SdkTestSupport {
    lateinit var server: AdServer
    lateinit var activity: Activity

    @Before
    fun startServer() {
        server = AdServer.start()
        System.setProperty(ModelController.URL_PROPERTY, server.bidUrl)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopServer() = server.stop()

    /** A configuration whose waterfall comes from the stand-in server. */
    fun config(pubId: String = "PUB") = BIDConfiguration().apply {
        setWaterfallCustomURL("${server.url}/waterfall/v2/$pubId/${activity.packageName}-android")
    }

    /** Starts the SDK and waits until its networks are started. */
    fun startSdk(config: BIDConfiguration = config(), pubId: String = "PUB") {
        RenreriaAds.start(pubId, config, activity)
        await { BIDConfiguration.isNetworkStarted() }
    }

    /** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
    fun await(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Moves the main looper's clock on, running the timers that fall due. */
    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Drives the main looper for [ms] of real time, so background work a timer may have started can report. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        await { System.currentTimeMillis() >= end }
    }
}
