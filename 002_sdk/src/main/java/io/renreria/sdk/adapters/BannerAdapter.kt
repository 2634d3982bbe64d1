/*
 * Wraps a banner delegate in a load-and-show lifecycle and reports progress to callbacks, a weakly
 * held event delegate and weak listeners. tryStartLoad stores a load callback and, on the main
 * thread, hands the load to the delegate with either the activity or the application context. The
 * delegate answers through onLoad or onFailedToLoad, which mark the load finished and fire the
 * callback once. showAd marks the adapter shown and renders onto a view from the event delegate if
 * one is given. It then either completes display at once or leaves it to a later onDisplay or
 * onFailedToDisplay, each of which fires the show callback once and drops the bid.
 */
package io.renreria.sdk.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import io.renreria.sdk.AdErrors
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.analytics.AdSession
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.mediation.Waterfall
import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDBannerEventDelegate
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference
import java.util.ArrayList

class BannerAdapter : BIDBannerAdapterProtocol {

    val logTag = "BannerAdapter"

    val cachePolicy: CachePolicy
        get() = CachePolicy.UseCacheAdElseLoad

    var adInfo: AdInfo? = null
    var cancelled = false
    var delegate: BIDBannerAdapterDelegateProtocol? = null
    var eventDelegate: WeakReference<BIDBannerEventDelegate>? = null

    /**
     * The application context is used when no activity is given. If both are null, nothing loads
     * and no callback fires. The bid-taking overload is used only when a bid exists.
     */
    private fun doLoad(activity: Activity?, bid: RenreriaBid?) {
        var context: Context? = activity;
        if (context == null) {
            context = BIDConfiguration.applicationContext;
        }
        if (bid == null) {
            context?.let { delegate?.load(it) }
        } else {
            context?.let { delegate?.load(it, bid) }
        }
    }

    /**
     * The scale factor is the display density, or 1 when it is unavailable. The result is null
     * when there is no delegate.
     */
    private fun showOnView(view: View): Boolean? {
        return delegate.let {
            val scaleFactor: Float = BIDConfiguration.applicationContext?.resources?.displayMetrics?.density ?: 1f
            it?.showOnView(WeakReference(view), scaleFactor)
        }
    }

    var shown = false

    var loadFinished = false

    var ecpm: Double? = null

    var bid: RenreriaBid? = null

    var error: Error? = null
    var loadCallback: ((Any?, Error?) -> Unit)? = null
    var showCallback: ((Any?, Boolean, Error?) -> Unit)? = null
    private var analytics: AdSession? = null

    /**
     * Example: a finished, ready load with no error after resetLoadState reads "Ready+Cancelled".
     * An unfinished load with a pending callback reads "Loading".
     */
    protected val state: String
        get() {
            return if (this.loadFinished) {
                if (this.isAdReady) {
                    if (this.error == null) if (this.cancelled) "Ready+Cancelled" else "Ready" else "Ready+Error"
                } else {
                    if (this.error != null) "Error" else if (this.cancelled) "Cancelled" else "NotReady+NoError"
                }
            } else {
                if (this.isLoading()) "Loading" else "Empty"
            }
        }

    /**
     * The session is created lazily, only once per adapter; later calls do nothing.
     */
    protected fun initAnalytics(adInfo: AdInfo?) {
        if (analytics == null && adInfo != null) {
            analytics = AdSession.FACTORY.createShow(
                adInfo.showSessionId.toString(),
                Waterfall.parseUid(adInfo.waterfallId ?: "").toTypedArray(),
                adInfo.waterfallId.toString(),
                adInfo.adFormat?.slug().toString()
            )
        }
    }

    /**
     * A load counts as in progress while a callback is pending; onLoad, onFailedToLoad and
     * resetLoadState clear it.
     */
    fun isLoading(): Boolean {
        return loadCallback != null
    }

    val isAdReady: Boolean
        get() = delegate?.isAdReady() ?: false

    fun waitForShow(): Boolean? {
        return delegate?.waitForAdToShow()
    }

    protected val showingSuffix: String
        get() = if (shown) ".Showing" else ""

    val fullState: String
        get() = this.state + this.showingSuffix

    /**
     * Dropping the callback means a later delegate result no longer reaches the caller.
     */
    fun resetLoadState() {
        loadCallback = null
        loadFinished = true
        cancelled = true
    }

    // Notifies every registered listener that this adapter's load is finished
    fun discardDelayed() {
        BIDLog.d(logTag, "discard delayed")
        for (listener in listeners) {
            listener.get()?.onResult(this)
        }
    }

    /**
     * Weak references let listeners be collected; cleared entries are skipped when notifying, but
     * they are never removed from the list.
     */
    val listeners = ArrayList<WeakReference<AdapterCallback>>()

    fun addListener(listener: AdapterCallback) {
        listeners.add(WeakReference(listener))
    }

    fun releaseAd() {
        delegate?.destroy()
    }

    /**
     * Throws while a previous load is still pending. started is returned straight away, so it
     * shows the null-activity case only if dispatch_main ran the block before returning.
     */
    fun tryStartLoad(
        activity: Activity?,
        bid: RenreriaBid?,
        loadCallback: ((Any?, Error?) -> Unit)?
    ): Boolean {
        if (this.loadCallback != null) {
            throw AdErrors.loadAlreadyStartedError
        }

        this.loadCallback = loadCallback
        var started = true
        // Get load status
        dispatch_main {
            // A null activity clears started and skips the load, which then fails.
            if (activity == null) {
                started = false
                onFailedToLoad(Error("Error load, activity is null"))
            } else {
                this.startLoad(activity, bid)
            }
        }
        return started
    }

    fun showAd(showCallback: ((Any?, Boolean, Error?) -> Unit)?): Boolean {

        // A repeat show reports failure through the caller's callback only, leaving the show in
        // progress alone.
        if (shown) {
            showCallback?.invoke(this, false, Error(Throwable("Ad is already shown")))
            return false
        }

        // Set before rendering so a nested or repeated call is rejected. This class never resets
        // it.
        shown = true
        this.showCallback = showCallback

        // Without an event delegate or a view, rendering onto a view is skipped and control goes
        // straight to waitForShow.
        val view : View? = eventDelegate?.get()?.viewForDisplayBanner()
        if(view != null){
            if (showOnView(view) == false) {
                onFailedToDisplay(Error(Throwable("Failed to show on view")))
                return false
            }
        }

        // false completes display immediately. true, or null when there is no delegate, leaves
        // completion to a later onDisplay.
        if (waitForShow() == false) {
            onDisplay()
        }
        return true
    }

    /**
     * The event delegate is notified on the calling thread, and load state is updated on the main
     * thread. The callback is cleared before it is invoked, so starting a new load from inside it
     * does not throw.
     */
    override fun onLoad() {
        BIDLog.d(logTag, "Did load ad")
        eventDelegate?.get()?.bannerDidLoad(this, adInfo)
        dispatch_main {
            loadFinished = true
            error = null
            val cb = loadCallback
            loadCallback = null
            cb?.invoke(true, null)
        }
    }

    /**
     * Unlike onLoad, this runs entirely on the calling thread.
     */
    override fun onFailedToLoad(error: Error) {
        BIDLog.d(logTag, "Did FAILED to load ad with error: " + error.message)
        this.error = error
        loadFinished = true
        val cb = loadCallback
        loadCallback = null
        cb?.invoke(false, error)
    }

    override fun onHide() {
        dispatch_main   { discardDelayed() }
    }

    /**
     * Clearing bid after the impression keeps a repeated onDisplay from reporting it twice. The
     * callback's Boolean is false here and true on display failure.
     */
    override fun onDisplay() {
        dispatch_main {
            bid?.onImpression()
            bid = null

            adInfo?.setAd(delegate?.nativeAdView())
            eventDelegate?.get()?.bannerDidDisplayAd(this, adInfo)

            showCallback?.invoke(this, false, null)
            showCallback = null
        }
    }

    /**
     * discardDelayed runs at once, outside the main-thread block, so listeners may hear before the
     * show callback fires.
     */
    override fun onFailedToDisplay(error: Error) {
        dispatch_main {
            bid = null
            eventDelegate?.get()?.bannerDidFailToDisplayAd(this, adInfo, error = error)
            showCallback?.invoke(this, true, error)
            showCallback = null
        }
        discardDelayed()
    }

    /**
     * A click is recorded only when adInfo exists, and it creates the analytics session on first
     * use.
     */
    override fun onClick() {
        adInfo?.let { info ->
            initAnalytics(info)
            analytics?.addClickEvent(info.networkId, trackingParams())
        }
        dispatch_main {
            eventDelegate?.get()?.bannerDidClickAd(this, adInfo)
        }
    }

    /**
     * Example: ecpm 2.5 with no network revenue gives revenue "0.0025", revenuePrecision
     * "waterfall" and ecpm "2.5". With network revenue, that value is used and no precision is
     * set. With neither, the map is empty.
     */
    override fun trackingParams(): MutableMap<String, Any> {
        val revenueWF = ecpm?.div(1000)
        val revenueNetwork = delegate?.revenue()
        val info: MutableMap<String, Any> = mutableMapOf()

        if (revenueNetwork == null) {
            ecpm?.let {
                info["revenue"] = "$revenueWF"
                info["revenuePrecision"] = "waterfall"
                info["ecpm"] = ecpm.toString()
            }
        } else {
            ecpm?.let {
                info["ecpm"] = it.toString()
            }
            info["revenue"] = revenueNetwork
        }

        return info
    }

    /**
     * The bid is kept for the impression on display. The activity is passed only when the delegate
     * asks for one; otherwise the application context is used.
     */
    private fun startLoad(activity: Activity?, bid: RenreriaBid?) {
        this.bid = bid
        if (delegate?.activityNeededForLoad() == true) {
            doLoad(activity, bid)
        } else {
            doLoad(null, bid)
        }
    }
}
