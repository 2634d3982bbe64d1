/*
 * Wraps one fullscreen ad network adapter delegate for a single load-and-show cycle. It relays the
 * delegate's events to a load callback, a show callback and a weakly held publisher delegate.
 * scheduleLoad stores the callback and posts loadAd to the main thread, which calls the delegate's
 * load with an activity or the application context. onAdLoaded or onAdFailedToLoadWithError then
 * fire and clear that callback. show sets isShowing and calls the delegate's show; display, click,
 * hide and reward events run directly or through dispatch_main, depending on whether the delegate
 * needs an activity to show.
 */
package io.renreria.sdk.adapters

import android.app.Activity
import io.renreria.sdk.AdErrors
import io.renreria.sdk.AdInfo
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDFullscreenDelegate
import io.renreria.sdk.BIDLog
import io.renreria.sdk.BIDRewardedDelegate
import io.renreria.sdk.analytics.AdSession
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.cache.CachePolicy
import io.renreria.sdk.mediation.Waterfall
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference

class FullscreenAdapter : BIDFullscreenAdapterProtocol {

    val tag = "FullAdapter"

    var bid: RenreriaBid? = null
    var adInfo: AdInfo? = null
    /**
     * Replaced on every show call with the referent of the reference passed in.
     */
    var delegateRef: WeakReference<BIDFullscreenDelegate?>? = null

    var placementId: String? = null
    var adapterDelegate: BIDFullscreenAdapterDelegateProtocol? = null

    /**
     * Set by either load result and by reset; once true, scheduleLoad throws
     * requestAlreadyUsedError.
     */
    var isLoadFinished = false
    var isCancelled = false

    /**
     * Non-null means a load is in progress, which is exactly what isLoading reports.
     */
    var loadCallback: ((Any?, Error?) -> Unit)? = null
    var loadError: Error? = null
    /**
     * Per-thousand value; trackingParams divides it by 1000, so an ecpm of 2.5 yields a revenue of
     * "0.0025".
     */
    var ecpm: Double? = null

    var isShowing = false
    var showCallback: ((Any, Boolean, Error?) -> Unit)? = null
    private var analyticsTracker: AdSession? = null
    /**
     * Listeners are held weakly; discardDelayed skips collected ones, but they are never removed
     * from the list.
     */
    val listeners = ArrayList<WeakReference<AdapterCallback>>()

    private fun loadAd(activity: Activity?, bid: RenreriaBid?) {
        this.bid = bid
        // With no delegate this is false, so the load proceeds without an activity.
        val isNeedActivity = adapterDelegate?.activityNeededForLoad() ?: false
        if (isNeedActivity) {
            if (activity == null) {
                // Routed through the normal failure handler, so the load callback receives this
                // message as an Error.
                onAdFailedToLoadWithError("Error load, activity is null")
            } else {
                startLoad(activity, bid)
            }
        } else {
            startLoad(null, bid)
        }
    }

    private fun showAd(activity: Activity?) {
        adapterDelegate?.show(activity)
    }

    // Falls back to the configured context when no activity is given
    private fun startLoad(activity: Activity?, bid: RenreriaBid?) {
        // Without a bid the delegate's plain load is used. If both the activity and the
        // application context are null, nothing loads and the load callback is never invoked.
        if (bid == null) {
            (activity ?: BIDConfiguration.applicationContext)?.let {
                adapterDelegate?.load(it)
            }
        } else {
            (activity ?: BIDConfiguration.applicationContext)?.let {
                adapterDelegate?.load(it, bid)
            }
        }
    }

    private fun initAnalytics(info: AdInfo?) {
        // The tracker is created once, on the first click, and reused for later clicks.
        if (analyticsTracker == null && info != null) {
            analyticsTracker = AdSession.FACTORY.createShow(
                info.showSessionId.toString(),
                Waterfall.parseUid(info.waterfallId ?: "").toTypedArray(),
                info.waterfallId.toString(),
                info.adFormat?.slug().toString()
            )
        }
    }

    val cachePolicy: CachePolicy
        get() = CachePolicy.UseCacheAdDontLoad

    fun scheduleLoad(
        activityRef: WeakReference<Activity>?,
        bid: RenreriaBid?,
        callback: ((Any?, Error?) -> Unit)?
    ) {
        // Checked in this order: a finished load, then a load in progress, then an active show.
        if (isLoadFinished) throw AdErrors.requestAlreadyUsedError
        if (loadCallback != null) throw AdErrors.loadAlreadyStartedError
        if (isShowing) throw AdErrors.alreadyShownError

        // Stored before posting, so a second scheduleLoad made before the posted block runs is
        // rejected.
        loadCallback = callback
        dispatch_main {
            // The activity is resolved on the main thread; if it has been collected by then, it
            // arrives as null.
            loadAd(activityRef?.get(), bid)
        }
    }

    /**
     * Dropping the callback means a later onAdLoaded invokes nothing, and the adapter can no
     * longer be loaded.
     */
    fun reset() {
        loadCallback = null
        isLoadFinished = true
        isCancelled = true
    }

    fun isLoading(): Boolean {
        return loadCallback != null
    }

    fun destroyDelegate() {
        adapterDelegate?.destroy()
    }

    fun isReadyToShow(): Boolean {
        return adapterDelegate?.readyToShow() ?: false
    }

    fun isActivityNeededForShow(): Boolean {
        // Defaults to true without a delegate, so event delivery goes through dispatch_main.
        return adapterDelegate?.activityNeededForShow() ?: true
    }

    fun shouldWaitForDisplay(): Boolean {
        return adapterDelegate?.shouldWaitForAdToDisplay() ?: false
    }

    fun show(
        ref: Any?,
        activity: Activity?,
        info: AdInfo?,
        callback: ((Any, Boolean, Error?) -> Unit)?
    ) {
        // A repeat show only throws; the show in progress keeps its callback and delegate.
        if (isShowing) {
            throw AdErrors.alreadyShownError
        }
        // A ref that is not a WeakReference throws ClassCastException; a referent that is not a
        // BIDFullscreenDelegate becomes a null referent.
        delegateRef = WeakReference(
            (ref as WeakReference<*>).get() as? BIDFullscreenDelegate
        )
        // The session id is copied only onto an existing adInfo; show never assigns adInfo itself.
        adInfo?.apply { setShowSessionId(info?.showSessionId) }
        isShowing = true
        showCallback = callback
        // On the activity path, show runs on the caller's thread, and a failure is reported on the
        // main thread and also rethrown. Otherwise show is posted, and failures are only reported.
        if (isActivityNeededForShow()) {
            try {
                showAd(activity)
            } catch (error: Error) {
                handleShowError(error)
                throw error
            }
        } else {
            dispatch_main {
                try {
                    showAd(null)
                } catch (error: Error) {
                    notifyFailedToDisplay(error, false)
                }
            }
        }
    }

    fun addListener(listener: AdapterCallback) {
        listeners.add(WeakReference(listener))
    }

    private fun discardDelayed() {
        BIDLog.d(tag, "discard delayed")
        // Each live listener receives this adapter once a show fails or the ad is hidden.
        listeners.forEach { it.get()?.onResult(this) }
    }


    private fun notifyDisplayed() {
        // The impression is reported once; clearing bid stops a repeated display report from
        // counting again.
        bid?.onImpression()
        bid = null
        delegateRef?.get()?.didDisplayAd(adInfo)
        showCallback?.invoke(this, false, null)
        // Cleared so a repeated display report or a later failure does not reach it again.
        showCallback = null
    }

    private fun notifyFailedToDisplay(error: Error, canRetry: Boolean) {
        bid = null
        delegateRef?.get()?.didFailToDisplayAd(adInfo, error)
        showCallback?.let {
            // The flag passed is the inverse of canRetry, so a non-retryable failure passes true.
            it.invoke(this, !canRetry, error)
            showCallback = null
        }
        discardDelayed()
    }

    private fun handleShowError(error: Error) {
        dispatch_main {
            notifyFailedToDisplay(error, false)
        }
    }

    private fun notifyClicked() {
        delegateRef?.get()?.didClickAd(adInfo)
    }

    private fun notifyHidden() {
        delegateRef?.get()?.didHideAd(adInfo)
        discardDelayed()
    }

    private fun notifyRewarded() {
        val delegate = delegateRef?.get()
        if (delegate is BIDRewardedDelegate) {
            delegate.didRewardUser()
        }
    }

    /**
     * For example, finished, ready, no error, not cancelled and showing gives "Ready.Showing".
     */
    val status: String
        get() = stateName + showingSuffix

    private val stateName: String
        get() = when (isLoadFinished) {
            // Readiness is queried from the delegate each time status is read.
            true -> when (isReadyToShow()) {
                true -> when (loadError == null) {
                    true -> when (isCancelled) {
                        true -> "Ready+Cancelled"
                        else -> "Ready"
                    }
                    else -> "Ready+Error"
                }
                else -> when (loadError != null) {
                    true -> "Error"
                    else -> when (isCancelled) {
                        true -> "Cancelled"
                        else -> "NotReady+NoError"
                    }
                }
            }
            else -> when (isLoading()) {
                true -> "Loading"
                else -> "Empty"
            }
        }

    private val showingSuffix: String
        get() = when (isShowing) {
            true -> ".Showing"
            else -> ""
        }

    override fun trackingParams(): Map<String, Any> {
        // Revenue reported by the delegate wins. Otherwise it is derived from ecpm and marked
        // "waterfall" precision. With neither value, the map is empty.
        val revenue = adapterDelegate?.revenue()
        return mutableMapOf<String, Any>().apply {
            if (revenue == null) {
                ecpm?.let {
                    put("revenue", (it / 1000).toString())
                    put("revenuePrecision", "waterfall")
                    put("ecpm", it.toString())
                }
            } else {
                ecpm?.let {
                    put("ecpm", it.toString())
                }
                put("revenue", revenue)
            }
        }

    }


    override fun onAdLoaded() {
        // The callback is cleared before it runs, so isLoading is already false inside it.
        val callback = loadCallback
        loadError = null
        loadCallback = null
        isLoadFinished = true
        callback?.invoke(this, null)
    }

    override fun onAdFailedToLoadWithError(error: String) {
        Error(error).also {
            loadError = it
            val callback = loadCallback
            loadCallback = null
            isLoadFinished = true
            callback?.invoke(null, it)
        }
    }

    override fun onDisplay() {
        // Without an activity requirement, events are delivered on the calling thread; otherwise
        // they are posted to the main thread.
        if (!isActivityNeededForShow()) {
            notifyDisplayed();
            return
        }
        dispatch_main {
            notifyDisplayed()
        }
    }

    /**
     * The single-argument form treats the failure as not retryable.
     */
    override fun onFailedToDisplay(error: String) = onFailedToDisplay(error, false/*canRetry*/)

    override fun onFailedToDisplay(error: String, canRetry: Boolean) {
        if (!isActivityNeededForShow()) {
            notifyFailedToDisplay(Error(error), canRetry)
            return
        }
        dispatch_main {
            notifyFailedToDisplay(Error(error), canRetry)
        }
    }

    override fun onClick() {
        // The click is recorded for analytics before the publisher delegate is notified, on
        // whichever thread reported it.
        if (adInfo != null) {
            initAnalytics(adInfo)
            analyticsTracker?.addClickEvent(adInfo!!.networkId, trackingParams())
        }
        if (!isActivityNeededForShow()) {
            notifyClicked()
            return
        }
        dispatch_main {
            notifyClicked()
        }
    }

    override fun onHide() {
        if (!isActivityNeededForShow()) {
            notifyHidden()
            return
        }
        dispatch_main {
            notifyHidden()
        }
    }

    /**
     * Only a delegate that is a BIDRewardedDelegate receives the reward.
     */
    override fun onReward() {
        if (!isActivityNeededForShow()) {
            notifyRewarded()
            return
        }
        dispatch_main {
            notifyRewarded()
        }
    }

}
