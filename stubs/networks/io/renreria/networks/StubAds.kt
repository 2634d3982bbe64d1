// Stand-in for the ad networks' SDKs behind the adapters the SDK loads by reflection
// (io.renreria.networks.<net>.BID<Net>…): what the admob and liftoff stand-ins share. Ads are plain
// solid-colour views; every callback runs on the main thread.
package io.renreria.networks

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.renreria.sdk.AdFormat
import io.renreria.sdk.BIDConsent
import io.renreria.sdk.ConsentListener
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** An ad tag that never fills. */
const val NO_FILL = "nofill"

fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** Why a load fails: the "nofill" tag, or a bid that carries no ad; null when it fills. */
private fun loadError(adTag: String?, bid: RenreriaBid?): String? = when {
    adTag == NO_FILL -> "No fill for ad tag $adTag"
    bid != null && bid.nativeBid == null -> "No fill: the bid carries no ad"
    else -> null
}

/** The network SDK: initialises at once and keeps what it is given. */
open class StubNetworkSdk(private val protocol: BIDNetworkAdapterProtocol, val appId: String?, val extra: String?) :
    BIDNetworkAdapterDelegateProtocol, ConsentListener {

    @Volatile var initialized = false
    @Volatile var testing = false
    @Volatile var logging = false

    /** The last consent given, and every consent given, in order. */
    @Volatile var consent: BIDConsent? = null
    val consents: MutableList<BIDConsent> = CopyOnWriteArrayList()

    override fun sharedSDK(): Any? = mapOf("adapterVersion" to "2.0")

    override fun enableTesting() {
        testing = true
    }

    override fun enableLogging(context: Context) {
        logging = true
    }

    override fun isInitialized(context: Context) = initialized

    override fun initializeSDK(context: Context) {
        protocol.onInitializationStart()
        initialized = true
        protocol.onInitializationComplete(true, null)
    }

    override fun setConsent(consent: BIDConsent, context: Context?) {
        this.consent = consent
        consents.add(consent)
    }
}

/** An interstitial or rewarded ad: a full-screen colour view over the activity and a "Close" view. */
open class StubFullscreenAd(private val protocol: BIDFullscreenAdapterProtocol, val adTag: String?, val rewarded: Boolean) :
    BIDFullscreenAdapterDelegateProtocol {

    private var loaded = false

    /** The bid this ad was loaded with (its nativeBid is the ad markup), if any. */
    var bid: RenreriaBid? = null

    /** The views on screen while shown: click [adView] to click the ad, [closeView] to close it. */
    var adView: View? = null
    var closeView: View? = null

    override fun load(context: Any, renreriaBid: RenreriaBid?) {
        bid = renreriaBid
        val error = loadError(adTag, renreriaBid)
        onMain {
            loaded = error == null
            if (error == null) protocol.onAdLoaded() else protocol.onAdFailedToLoadWithError(error)
        }
    }

    override fun show(activity: Activity?) {
        if (activity == null || !loaded) {
            onMain { protocol.onFailedToDisplay("Nothing to show on ${activity ?: "no activity"}") }
            return
        }
        loaded = false
        val ad = View(activity).apply {
            setBackgroundColor(if (rewarded) Color.BLUE else Color.GREEN)
            setOnClickListener { protocol.onClick() }
        }
        val close = TextView(activity).apply {
            text = "Close"
            setOnClickListener { close() }
        }
        activity.addContentView(ad, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        activity.addContentView(close, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        adView = ad
        closeView = close
        onMain { protocol.onDisplay() }
    }

    private fun close() {
        listOf(adView, closeView).forEach { (it?.parent as? ViewGroup)?.removeView(it) }
        adView = null
        closeView = null
        if (rewarded) protocol.onReward()
        protocol.onHide()
    }

    override fun activityNeededForShow() = true

    override fun activityNeededForLoad() = false

    override fun readyToShow() = loaded

    override fun shouldWaitForAdToDisplay() = true

    /** A bid's price is a CPM, so one impression earns price / 1000; no bid, no network revenue. */
    override fun revenue(): Double? = bid?.price?.div(1000)

    override fun destroy() {
        loaded = false
    }
}

/** A banner: a colour view of the format's size, put in the container it is shown on. */
open class StubBannerAd(private val protocol: BIDBannerAdapterProtocol, val adTag: String?, val format: AdFormat?) :
    BIDBannerAdapterDelegateProtocol {

    private var loaded = false

    /** The bid this banner was loaded with (its nativeBid is the ad markup), if any. */
    var bid: RenreriaBid? = null

    /** The banner's view, made at load; click it to click the ad. */
    var adView: View? = null

    override fun nativeAdView(): WeakReference<View>? = WeakReference(adView)

    override fun isAdReady() = loaded

    override fun load(context: Any, renreriaBid: RenreriaBid?) {
        bid = renreriaBid
        val error = loadError(adTag, renreriaBid)
        onMain {
            if (error == null) {
                adView = View(context as Context).apply {
                    setBackgroundColor(Color.GRAY)
                    setOnClickListener { protocol.onClick() }
                }
                loaded = true
                protocol.onLoad()
            } else {
                protocol.onFailedToLoad(Error(error))
            }
        }
    }

    override fun showOnView(view: WeakReference<View>, density: Float): Boolean {
        val container = view.get() as? ViewGroup ?: return false
        val ad = adView ?: return false
        val (width, height) = when (format?.currentFormat()) {
            "banner_300x250" -> 300 to 250
            "banner_728x90" -> 728 to 90
            else -> 320 to 50
        }
        (ad.parent as? ViewGroup)?.removeView(ad)
        container.addView(ad, 0, ViewGroup.LayoutParams((width * density).toInt(), (height * density).toInt()))
        return true
    }

    /** False: the SDK reports the display itself once the view is in place. */
    override fun waitForAdToShow() = false

    override fun activityNeededForLoad() = false

    override fun revenue(): Double? = bid?.price?.div(1000)

    override fun destroy() {
        loaded = false
        adView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }
}
