/*
 * Runs one fullscreen ad slot from setup through loading, showing and teardown. Building the
 * mediation waits until the network SDK has started: the constructor either sets up at once or
 * registers for the "network_start" event, and `start()` is the callback for that event.
 * `setupMediation` builds a `Waterfall` and a `CacheController`, and the cache controller reports
 * each load result through `finishCaching` to a weakly held load delegate. `showWithDelegate`
 * opens one show session at a time over the showables sorted by price, and two seconds after a
 * show ends it reloads if autoload is on. `destroy`, which also runs when the owning activity is
 * destroyed, releases the showables and drops all mediation state.
 */
package io.renreria.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.renreria.sdk.cache.CacheController
import io.renreria.sdk.mediation.Waterfall
import io.renreria.sdk.mediation.WaterfallShowController
import java.lang.ref.WeakReference

abstract class FullscreenAd(
    format: AdFormat, activity: Activity
) : Startable, CacheListener, ActivityLifecycleListener {

    private var adFormat = format
    /**
     * Built once at construction, so the tag keeps the format it was created with.
     */
    private val TAG = "Fullscreen ${ adFormat.currentFormat() }"

    /**
     * Held weakly so that this ad does not keep the activity from being collected; `getActivity`
     * exposes the same reference.
     */
    private val activity = WeakReference(activity)

    /**
     * Unique per instance. It is passed as a string ID to the waterfall, the cache controller and
     * each show session, so the third instance created uses "3".
     */
    private var seqNum = 0

    private var mediation: Waterfall? = null
    private var cacher: CacheController? = null
    private var showSession: WaterfallShowController? = null

    private var autoLoad = true
    private var loadDelegate: WeakReference<BIDFullscreenLoadDelegate>? = null

    /**
     * Resolves to this instance and is registered as the "network_start" listener, so `start()`
     * runs when the network SDK comes up.
     */
    val bidNetworkStartDelegate: Startable by lazy {
        this
    }

    init {

        // Pre-increment, so the first instance gets 1.
        seqNum = ++sequenceNumber

        if (!BIDConfiguration.isNetworkStarted()) {
            SdkEventHub.registerListener(bidNetworkStartDelegate, "network_start")
        } else {
            setupMediation()
        }
    }

    override fun finishCaching(adInfo: AdInfo, error: Error?) {

        // Any error, even one whose message is null, is a failed load.
        if (error != null) {

            BIDLog.d(TAG, "Did FAILED to load ad with error message - ${error.localizedMessage}")
            loadDelegate?.get()?.didFailToLoad(adInfo, error)
        } else {

            BIDLog.d(TAG, "Did load ${ adFormat.currentFormat() } ad")
            loadDelegate?.get()?.didLoad(adInfo)
        }
    }

    override fun getActivity(): WeakReference<Activity> = activity

    fun load() {
        cacher?.cacheAds()
    }

    fun setLoadDelegate(loadDelegate: BIDFullscreenLoadDelegate) {
        this.loadDelegate = WeakReference(loadDelegate)
    }

    /**
     * Before setup `cacher` is null and only the flag changes, but the flag is still read when
     * setup runs and after each show.
     */
    fun setAutoload(state: Boolean) {

        autoLoad = state
        if (state) {
            cacher?.start()
        } else {
            cacher?.stop()
        }
    }

    /**
     * Returns false when there is no mediation or when its showables are null.
     */
    fun isAdReady(): Boolean {

        mediation?.let { waterfall ->
            waterfall.showables?.toTypedArray()?.let { arr ->
                return WaterfallShowController.hasReady(arr)
            }
        }
        return false
    }

    override fun start() {
        setupMediation()
    }

    fun showWithDelegate(activity: Activity, delegate: BIDFullscreenDelegate?) {

        // Without mediation, setup never ran or `destroy` cleared it. The message uses the runtime
        // subclass name minus its first three characters.
        if (mediation == null) {
            showFailedWithError(delegate,
                "ERROR Showing ads are unavailiable. Make sure the SDK is initialized with " +
                        "appropriate BIDConfiguration with ${ javaClass.simpleName.substring(3) } ads enabled. " +
                        "You can enable them with [BIDConfiguration enable${ javaClass.simpleName.substring(3) }Ads]")
            return
        }

        if (!isAdReady()) {
            showFailedWithError(delegate,
                "ERROR Showing ${ mediation?.format?.name() }. No networks ready to show ads yet.")
            return
        }

        // A session that exists and is unfinished blocks a new show; a finished session, or none,
        // allows one.
        if (showSession?.finished == false) {
            showFailedWithError(delegate,
                "ERROR Showing ${ mediation?.format?.name() } in progress.")
            return
        }

        // A fresh controller is built for every show, over a snapshot of the showables ordered by
        // `Waterfall.sortByPrice`.
        showSession = mediation?.showables?.let { showables ->
            mediation?.format?.let { format ->
                WaterfallShowController(
                    Waterfall.sortByPrice(showables).toTypedArray(), null, format, seqNum.toString()
                )
            }
        }

        val weakThis = WeakReference(this)

        showSession?.show(WeakReference(delegate), WeakReference(activity)) { success, _, _, _ ->

            if (success) {
                // A successful show resets the cache timer's attempt count; a failed one is
                // reported as all networks failing.
                cacher?.cacheTimer?.resetAttempts()
            } else {
                notifyAllNetworksFailed(delegate)
            }

            BIDLog.d(TAG, if (success) "Did show ${ weakThis.get()?.mediation?.format?.name() } ad"
                else "Did FAILED to show ${ weakThis.get()?.mediation?.format?.name() } ad")

            // The reload runs 2000 ms later on the main thread and checks `autoLoad` at that
            // moment, so disabling autoload in between skips it.
            Handler(Looper.getMainLooper()).postDelayed({
                if (autoLoad) {
                    load()
                }
            }, 2000)

        }
    }

    override fun onDestroy(activity: Activity) {
        // Only the activity this ad was created with triggers teardown. Other activities, and a
        // reference that has already been cleared, are ignored.
        if (activity == this.activity.get()) {
            destroy()
        }
    }

    override fun onResume(activity: Activity) {

    }

    override fun onPause(activity: Activity) {

    }

    /**
     * Afterwards `isAdReady` is false, a show attempt reports failure, and `setupMediation` could
     * build the mediation again because `mediation` is null.
     */
    fun destroy() {

        mediation?.showables?.forEach { showable -> showable.destroy() }

        cacher?.stop()
        mediation = null
        cacher = null

        showSession = null

    }

    fun setupMediation() {

        adFormat.let {
            // The "activity_control" registration happens on every call, ahead of the guard.
            SdkEventHub.registerListener(this, "activity_control")

            // The guard keeps a repeated start from building a second waterfall. If
            // `RenreriaAds.networks` is null, nothing is set up and a later call may retry.
            if (mediation == null) {
                RenreriaAds.networks?.let { networks ->
                    mediation = Waterfall(adFormat, networks, seqNum.toString())
                    // `mediation` was assigned on the line above, so the non-null assertion holds
                    // here.
                    cacher = CacheController(mediation!!, seqNum.toString(), WeakReference(this))

                    if (autoLoad) {
                        cacher?.start()
                    }
                }
            }
        }
    }

    /**
     * Only a `BIDFullscreenDelegate` is told. Any other value, including null, just gets the log
     * line.
     */
    fun notifyAllNetworksFailed(delegate: Any?) {

        BIDLog.d(TAG, "All networks did FAILED to show ad")
        if (delegate is BIDFullscreenDelegate) {
            delegate.allNetworksDidFailToDisplayAd()
        }
    }

    /**
     * Every failure before a show, whatever its cause, reaches the delegate as the same
     * all-networks-failed callback.
     */
    private fun showFailedWithError(delegate: Any?, message: String) {

        BIDLog.d(TAG, message)
        notifyAllNetworksFailed(delegate)
    }

    companion object {
        /**
         * Shared by all `FullscreenAd` instances and never reset, so IDs keep rising for the life
         * of the process.
         */
        private var sequenceNumber = 0
    }
}
