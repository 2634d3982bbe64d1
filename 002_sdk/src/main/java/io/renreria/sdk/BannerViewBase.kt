/*
 * Hosts a mediated banner ad in a FrameLayout: banner() stores the format, and once the network
 * has started loadAd builds a Waterfall for it and marks the SDK as started. showAd runs waterfall
 * bidding and passes the result to a WaterfallShowController. Adapter callbacks swap child views
 * and forward events to a weakly held delegate. Calls to refreshAd and startAutoRefresh made
 * before start are recorded in pendingStatus and replayed on the main thread after loadAd. Auto
 * refresh is a CountDownTimer loop that the owning activity's pause and destroy cancel; resume
 * restarts it only in autorefresh state.
 */
package io.renreria.sdk

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import io.renreria.sdk.bid.WaterfallBidder
import io.renreria.sdk.mediation.Waterfall
import io.renreria.sdk.mediation.WaterfallShowController
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDBannerEventDelegate
import io.renreria.sdk.utils.CountdownTimerHelper
import io.renreria.sdk.utils.dispatch_main
import java.lang.ref.WeakReference

/**
 * The view is built on the application context, and the activity is kept only through a weak
 * reference. The class acts as its own adapter event delegate, lifecycle listener and start
 * callback.
 */
@SuppressLint("ViewConstructor")
abstract class BannerViewBase(activity: Activity) : FrameLayout(activity.applicationContext), BIDBannerEventDelegate, ActivityLifecycleListener , Startable{
    
    /**
     * Set from the shared counter on each loadAd, so the Waterfall and show controller of one load
     * carry the same id string.
     */
    internal var seqNum = 0
    private var form: AdFormat? = null
    private var mediator: Waterfall? = null
    /**
     * Holds "autorefresh", "refresh" or "hide"; only "autorefresh" lets onResume restart the
     * timer.
     */
    private var currentStatus = ""
    private var interval = AdAction.REFRESH_INTERVAL
    private var timer: CountdownTimerHelper? = null
    private var countDownTimer: CountDownTimer? = null
    internal var bannerViewDelegate: WeakReference<BIDBannerViewDelegate>? = null
    /**
     * Registered for "network_start" so that start() runs loadAd once the network is up.
     */
    private val bidNetworkStartDelegate: Startable by lazy { this }
    private var isSDKStart = false
    // 1 = refresh, 2 = auto refresh; applied once the SDK has started
    private var pendingStatus: Int? = null
    private var displayedAdView: WeakReference<View?>? = null

    internal var activity: WeakReference<Activity>
    /**
     * Becomes true after loadAd's main-thread step and on each bannerDidLoad; nothing here sets it
     * back to false.
     */
    var isReadyToRefresh: Boolean = false
        private set
    internal val TAG = "BannerView"

    companion object {
        /**
         * Shared by all banner instances, so sequence numbers keep rising across every banner in
         * the process.
         */
        private var sequenceNumber: Int = 0
    }

    init {
        this.activity = WeakReference(activity)
    }

    internal fun loadAd() {
        if (this.form == null && RenreriaAds.networks == null) return
        seqNum = ++sequenceNumber
        val form: AdFormat = this.form!!
        val networks = RenreriaAds.networks!!
        mediator = Waterfall(form, networks, seqNum.toString())
        // isSDKStart is set before the main-thread post, so refresh calls made in between run
        // directly instead of being queued.
        isSDKStart = true
        // Pending requests are replayed on the main thread, and isReadyToRefresh becomes true only
        // after that replay.
        dispatch_main {
            applyPendingStatus()
            isReadyToRefresh = true
        }
        SdkEventHub.registerListener(this, "activity_control")
    }

    internal fun applyPendingStatus() {
        // pendingStatus is cleared only after value 1 or 2 has been handled, even when that call
        // failed and was logged; any other value returns early and stays stored.
        val status = pendingStatus ?: return
        when (status) {
            1 -> runCatching {
                refreshAd()
            }.onFailure {
                BIDLog.d(TAG, "Error refresh banner after initialization sdk")
            }
            2 -> runCatching {
                startAutoRefresh(interval)
            }.onFailure {
                BIDLog.d(TAG, "Error autoRefresh banner after initialization sdk")
            }
            else -> return
        }
        pendingStatus = null
    }

    fun banner(form: AdFormat): BannerView {
        // A format whose typeAds is not "banner_ads" is rejected with a log, so no Waterfall is
        // built and later shows bail out.
        if (form.typeAds != "banner_ads") {
            BIDLog.d(TAG, "Incorrect banner format")
            return this.asInterface()
        }
        this.form = form
        // When the network is not up yet, loading is deferred to start() through the network_start
        // event.
        if (BIDConfiguration.isNetworkStarted().not()) {
            SdkEventHub.registerListener(bidNetworkStartDelegate, "network_start")
        } else {
            loadAd()
        }
        return this.asInterface()
    }

    internal fun showAd() {
        // Both guards log and return, so calling this before loadAd does nothing.
        if (mediator == null) {
            BIDLog.d(TAG, "Banner not ready for refresh")
            return
        }
        BIDLog.d(TAG, "showWithDelegate")
        val form = form ?: run {
            BIDLog.d(TAG, "Internal error. Format cannot be null")
            return
        }

        val bidder = WaterfallBidder()

        // Bidding runs over the waterfall's showables and reports the ordered list and whether we
        // won; the controller then tries to display them under this load's seqNum.
        bidder.runWaterfall(mediator!!.showables) { showables, weWin ->

            val controller = WaterfallShowController(showables, weWin, form, seqNum.toString())

            controller.show(WeakReference(this), activity) { canContinue, errors, winner, _ ->
                if (errors.isEmpty()) {
                    BIDLog.d(TAG, "show completed with success. canContinue = $canContinue")
                    WaterfallBidder.notifyWinner(showables, weWin, winner)
                    return@show
                }
                errors.forEach { error ->
                    BIDLog.d(TAG, "show completed with error ${error.message}. canContinue = $canContinue")
                }
                if (canContinue) {
                    WaterfallBidder.notifyWinner(showables, weWin, winner)
                    return@show
                }
                bannerViewDelegate?.get()?.allNetworksFailedToDisplayAd(this.asInterface())
                BIDLog.d(TAG, "All networks did FAILED to show ad")
                WaterfallBidder.notifyWinner(null, null, null)
            }
        }
    }

    fun setBannerViewDelegate(bannerViewDelegate: BIDBannerViewDelegate) {
        this.bannerViewDelegate = WeakReference(bannerViewDelegate)
    }

    fun refreshAd() {
        // Before start only the request is recorded; after it, any running auto-refresh timer is
        // stopped first, so a manual refresh ends the loop.
        if (!isSDKStart){
            pendingStatus = 1
            return
        }
        stopAutoRefresh()
        showAd()
    }

    fun startAutoRefresh(interval: Double) {
        // Stored before the start check so that the deferred replay in applyPendingStatus uses
        // this interval.
        this.interval = interval
        if (!isSDKStart){
            pendingStatus = 2
            return
        }

        if (mediator == null) {
            BIDLog.d(TAG, "Banner not ready for auto refresh")
            return
        }
        currentStatus = "autorefresh"
        if(countDownTimer != null){
            countDownTimer?.cancel()
        }
        // Values below AdAction.REFRESH_INTERVAL are raised to it, so the countdown never runs
        // shorter than that minimum.
        val counterTime = if (interval < AdAction.REFRESH_INTERVAL) AdAction.REFRESH_INTERVAL else interval
        // An ad is shown at once only when none is visible; otherwise the first new show waits for
        // the first countdown to finish.
        if(!isAdDisplayed()){
            showAd()
        }
        timer = CountdownTimerHelper()
        countDownTimer = timer?.createTimer(counterTime)
        // Each finish shows the next ad and restarts the same timer, which turns the refresh into
        // a loop until it is cancelled.
        timer?.setOnFinished {
            showAd()
            countDownTimer?.start()
        }
        countDownTimer?.start()
    }

    override fun viewForDisplayBanner(): View {
        return this.asInterface()
    }

    override fun bannerDidLoad(banner: BIDBannerAdapterProtocol, adInfo: AdInfo?) {
        isReadyToRefresh = true
        bannerViewDelegate?.get()?.adViewDidLoadAd(this.asInterface(), adInfo)
    }

    override fun bannerDidDisplayAd(banner: BIDBannerAdapterProtocol, adInfo: AdInfo?) {
        // adInfo?.ad must be a WeakReference. Keeping the view weakly lets isAdDisplayed return false
        // once the view is gone.
        displayedAdView = WeakReference((adInfo?.ad as WeakReference<*>).get() as? View)
        // Child index 1 fades out over 500 ms, and removeViewAt(1) then removes whatever sits at
        // index 1 when the fade ends; a failed removal is only logged.
        if (getChildAt(1) != null) {
            val oldView = getChildAt(1)
            val fadeAnimator = ObjectAnimator.ofFloat(oldView, "alpha", 1.0f, 0.0f)
            fadeAnimator.setDuration(500L)
            fadeAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    runCatching {
                        removeViewAt(1)
                    }.onFailure {
                        BIDLog.d(TAG, "Error remove view")
                    }
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
            fadeAnimator.start()
        }
        bannerViewDelegate?.get()?.adViewDidDisplayAd(this.asInterface(), adInfo)
    }

    override fun bannerDidClickAd(banner: BIDBannerAdapterProtocol, adInfo: AdInfo?) {
        bannerViewDelegate?.get()?.adViewClicked(this.asInterface(), adInfo)
    }

    override fun bannerDidFailToDisplayAd(banner: BIDBannerAdapterProtocol, adInfo: AdInfo?, error: Error) {
        // On failure the child at index 0 is dropped before the delegate is told.
        if (getChildAt(0) != null) {
            removeViewAt(0)
        }
        bannerViewDelegate?.get()?.adViewDidFailToDisplayAd(this.asInterface(), adInfo, error)
    }

    fun isAdDisplayed(): Boolean {
        val view = displayedAdView?.get()
        // True only when the weakly held ad view still exists and both it and this container are
        // shown on screen.
        val answer = view != null && view.isShown && isShown
        BIDLog.d(TAG, "isAdDisplayed : $answer")
        return answer
    }

    fun hideBanner() {
        currentStatus = "hide"
        // The timer is cancelled but kept; since the status is no longer autorefresh, onResume
        // will not restart it.
        countDownTimer?.cancel()
        displayedAdView?.clear()
        asInterface().removeAllViews()
    }

    fun destroy() {
        pendingStatus = null
        removeAllViews()
        displayedAdView?.clear()
        countDownTimer?.cancel()
        countDownTimer = null
        // Besides clearing views and the timer, every showable of the current waterfall is
        // destroyed.
        mediator?.showables?.forEach { it.destroy() }
    }

    fun stopAutoRefresh() {
        // With the status set to refresh and the timer dropped, onResume restarts nothing and the
        // next startAutoRefresh builds a new timer.
        currentStatus = "refresh"
        countDownTimer?.cancel()
        countDownTimer = null
    }

    private fun asInterface(): BannerView {
        // Subclasses must also be BannerView, or this cast throws ClassCastException.
        return this as BannerView
    }

    override fun start() {
        loadAd()
    }
    
    override fun onResume(activity: Activity){
        // Only the activity this banner was created with counts here, and CountDownTimer.start
        // begins a full countdown again instead of resuming the time that was left.
        if(this.activity.get() == activity && countDownTimer != null && currentStatus == "autorefresh"){
            countDownTimer?.start()
        }
    }

    override fun onPause(activity: Activity){
        // Pause and destroy both cancel the timer without clearing it, so a later resume in
        // autorefresh state can start it again.
        if(this.activity.get() == activity && countDownTimer != null){
            countDownTimer?.cancel()
        }
    }

    override fun onDestroy(activity: Activity){
        if(this.activity.get() == activity && countDownTimer != null){
            countDownTimer?.cancel()
        }
    }
}
