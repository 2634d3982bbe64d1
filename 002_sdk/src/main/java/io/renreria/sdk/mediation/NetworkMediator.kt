/*
 * Fetches a networks configuration as JSON, builds ad network adapters from it and from
 * user-supplied settings, then filters, initializes and publishes them along with analytics
 * trackers. start stores the configuration and consent, prepares the endpoint cache and a backoff
 * timer, and makes the first forced request. The fetch callback updates or clears the endpoint
 * cache, sets up a periodic refresh, reschedules the backoff on error, and hands the parsed JSON
 * to applyConfig on an IO coroutine. applyConfig replaces the shared adapters list and posts
 * listener notifications and onReady to the main thread.
 */
package io.renreria.sdk.mediation

import android.os.Build
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDConsent
import io.renreria.sdk.BIDLog
import io.renreria.sdk.RenreriaAds
import io.renreria.sdk.adapters.NetworkAdapter
import io.renreria.sdk.adapters.NetworkSettings
import io.renreria.sdk.analytics.AnalyticsEvent
import io.renreria.sdk.analytics.AnalyticsTracker
import io.renreria.sdk.analytics.EventChannel
import io.renreria.sdk.analytics.TokenCipher
import io.renreria.sdk.api.UrlFetcher
import io.renreria.sdk.utils.ExponentialBackoff
import io.renreria.sdk.utils.RetryTimer
import io.renreria.sdk.utils.dispatch_main
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import org.json.JSONObject

class NetworkMediator {

    private var started: Boolean = false
    val logTag: String = "BIDNetworks"

    private var retryTimer: ExponentialBackoff? = null
    private var refreshTimer: RetryTimer? = null
    private var endpointCache: EndpointCache? = null
    private var consent: BIDConsent? = null
    private var configuration: BIDConfiguration? = null
    private var adaptersLoaded: Boolean = false
    /**
     * Each applied config clears the current list and then assigns a new one, so code still
     * holding the old reference sees it emptied.
     */
    var adapters = ArrayList<NetworkAdapter>()
    /**
     * Weak references keep registration from holding listeners alive; cleared entries are pruned
     * after each notification round.
     */
    private val listeners = ArrayList<WeakReference<AdapterListener>>()

    /**
     * Runs on the main thread once adapters are set, both after a config with networks and after
     * the user-only fallback.
     */
    var onReady: (() -> Unit)? = null

    // By default only these network ids are accepted.
    var adapterFilter: (Int) -> Boolean = { networkId ->
        when (networkId) {
            // applyAdapterSettings passes a null network id as 0, which this default rejects.
            1, 2, 4, 3, 6, 7, 8, 10, 9, 11, 12, 13 -> true
            else -> false
        }
    }
        /**
         * Only setFilter can replace the filter from outside.
         */
        private set

    fun setFilter(filter: (Int) -> Boolean) {
        adapterFilter = filter
    }

    fun addListener(listener: AdapterListener) {
        listeners.add(WeakReference(listener))
    }

    /**
     * Returns null and changes nothing when either the global RenreriaAds.config or the given
     * configuration is null; otherwise returns this mediator.
     */
    fun start(
        configuration: BIDConfiguration?,
        consent: BIDConsent?,
        onSuccess: () -> Unit
    ): NetworkMediator? {
        RenreriaAds.config ?: return null
        configuration ?: return null
        onReady = onSuccess
        this.configuration = configuration
        this.endpointCache = EndpointCache().loadWithOverride(configuration.waterfallCustomURL)
        this.consent = consent
        // The backoff callback holds the mediator only weakly, and every retry is a forced
        // request.
        val weakSelf = WeakReference(this)
        fun callback() {
            weakSelf.get()?.requestNetworks(true, null)
        }
        retryTimer = ExponentialBackoff(::callback)
        requestNetworks(true, null)
        started = true
        return this
    }

    /**
     * A non-null waterfallUrl is fetched as given; otherwise the URL comes from the endpoint
     * cache, built with force.
     */
    fun requestNetworks(force: Boolean, waterfallUrl: String?) {
        val weakSelf = WeakReference(this)
        fun callback(data: String?, status: Int?, error: Error?) {
            val mediator = weakSelf.get()
            var json : JSONObject? = null
            // A body that fails to parse leaves json null instead of throwing.
            runCatching {
                json = if (data != null) JSONObject(data) else null
            }

            // Clears stored endpoint data on a null status, a 400..598 status, or a 200..298
            // status without valid JSON. For example, 500 clears, and 200 with body "abc" clears
            // because json is null.
            if (status == null || status in 400..598 || (status in 200..298 && json == null)) {
                mediator?.endpointCache?.clearStored()
            } else {
                // The refresh timer is replaced only when the cache accepts the update;
                // deactivating the old one first keeps a single refresh loop running.
                if (mediator != null && json?.let { mediator.endpointCache?.applyUpdateJson(it) } == true) {
                    mediator.refreshTimer?.deactivate()
                    mediator.refreshTimer = RetryTimer(mediator.endpointCache?.updateInterval ?: 0.0) {
                        mediator.requestNetworks(false, null)
                        refreshTimer?.startCountdown()
                    }
                }
            }

            // An error only reschedules the backoff; processing continues, so applyConfig still
            // runs with whatever json holds.
            if (error != null) {
                BIDLog.d(logTag, "ERROR requesting networks - $error")
                mediator?.retryTimer?.reschedule(false)
                val retryDelay = mediator?.retryTimer?.delay ?: 0.0
                BIDLog.d(logTag, "will retry requesting networks after $retryDelay sec")
            }

            BIDLog.d(logTag, "Networks configurations received. Preparing Networks to serve ads.")
            // Adapter building happens off the main thread; all main-thread work inside
            // applyConfig is posted through dispatch_main.
            CoroutineScope(Dispatchers.IO).launch {
                weakSelf.get()?.applyConfig(json)
            }
        }

        UrlFetcher().fetch(waterfallUrl ?: weakSelf.get()?.endpointCache?.buildWaterfallUrl(force).toString(), ::callback)
    }

    private fun applyConfig(config: JSONObject?) {
        val newAdapters = ArrayList<NetworkAdapter>()

        // A missing array and an empty array differ: an empty array still replaces adapters with
        // the user-supplied ones only.
        val networksArray = config?.optJSONArray("networks")
        val hasNetworks = networksArray != null

        if (networksArray != null) {
            val networks = ArrayList<NetworkSettings>()
            val jsonNetworks = ArrayList<JsonNetwork>()

            for (i in 0 until networksArray.length()) {
                val network = networksArray.getJSONObject(i)
                // Entries without a uid are neither parsed nor offered for merging.
                val networkId = network.optIntLenient("uid")
                val jsonNetwork = JSONObject()
                // The same wrapper object is parsed here and stored for merging into user
                // settings.
                jsonNetwork.put("network", network)

                if (networkId != null) {
                    jsonNetworks.add(JsonNetwork(jsonNetwork, networkId))
                    NetworkSettings().parseNetwork(
                        jsonNetwork,
                        networkId
                    ) { settings, error ->
                        if (settings != null && error == null) {
                            networks.add(settings)
                        } else {
                            BIDLog.d(logTag, error?.message.toString())
                        }
                    }
                }
            }

            val userSettings = configuration?.userNetworksSettings
            // User adapters are added first, so the check below skips server networks whose id a
            // user adapter already has.
            collectUserAdapters(jsonNetworks, newAdapters, userSettings)

            networks.forEach { network ->
                try {
                    if (newAdapters.find { it.networkId == network.networkId } == null) {
                        val adapter = createAdapter(network, BIDConsent.getCurrentConsent())
                        if (adapter != null) {
                            newAdapters.add(adapter)
                        }
                    }
                } catch (e: Error) {
                    // Only Error is caught here; other exceptions propagate out of applyConfig.
                    BIDLog.d(logTag, "Failed to create NetworkAdapter(${network.slug}). $e")
                }
            }
        } else if (!adaptersLoaded) {
            val userSettings = configuration?.userNetworksSettings
            collectUserAdapters(null, newAdapters, userSettings)
            applyAdapterSettings(newAdapters)
            adapters.clear()
            adapters = newAdapters
            adaptersLoaded = true
            dispatch_main {
                if (onReady != null) onReady?.invoke()
            }
        }

        val trackers = config?.optJSONArray("trackers")
        val hasTrackers = trackers != null
        val newTrackers = ArrayList<AnalyticsEvent>()

        if (trackers != null) {
            for (i in 0 until trackers.length()) {
                var analyticEvent: AnalyticsEvent? = null

                try {
                    val tracker = trackers.optJSONObject(i)
                    val events = tracker.optJSONObject("events")
                    val uid = tracker.optIntLenient("uid")
                    val slug = tracker.getStringLenient("slug")
                    val token =
                        tracker.getStringLenient("token")?.let { TokenCipher.transform(it) }
                    val endpoint = tracker.optString("endpoint")

                    // Trackers without an events object produce no provider.
                    if (events != null) {
                        analyticEvent = AnalyticsEvent.create(
                            uid,
                            token,
                            endpoint,
                            slug,
                            EventChannel.parseChannels(tracker)
                        )
                    }

                    if (analyticEvent != null) {
                        newTrackers.add(analyticEvent)
                    }
                } catch (e: Exception) {
                    BIDLog.d(logTag, "Error create provider")
                }
            }
        }

        // A present but empty trackers array still replaces the providers with an empty list.
        if (hasTrackers) {
            dispatch_main {
                AnalyticsTracker.setProviders(newTrackers)
            }
        }

        // Listeners are notified before onReady, both on the main thread.
        if (hasNetworks) {
            applyAdapterSettings(newAdapters)
            adapters.clear()
            adapters = newAdapters
            adaptersLoaded = true
            dispatch_main {
                listeners.forEach { listener ->
                    listener.get()?.onAdEvent(this)
                }
                // removeIf needs API 24; older versions prune through the iterator.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    listeners.removeIf { it.get() == null }
                } else {
                    val iterator = listeners.iterator()
                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        if (item.get() == null) {
                            iterator.remove()
                        }
                    }
                }
                if (onReady != null) onReady?.invoke()
            }
        }
    }

    /**
     * For each user entry, matching server network JSON is merged into the user settings before
     * the adapter is created. A single try wraps the whole loop, so one Error stops all remaining
     * user adapters.
     */
    private fun collectUserAdapters(
        jsonNetworks: ArrayList<JsonNetwork>?,
        newAdapters: ArrayList<NetworkAdapter>,
        userSettings: ArrayList<Map<Int, NetworkSettings>>?
    ) {
        try {
            userSettings?.forEach { uniqueSettings ->
                uniqueSettings.forEach { entry ->
                    val networkId = entry.key
                    val settings = entry.value
                    jsonNetworks?.forEach { jsonNetwork ->
                        if (jsonNetwork.uid == networkId) {
                            settings.mergeNetwork(jsonNetwork.network)
                        }
                    }
                    val adapter = createAdapter(settings, BIDConsent.getCurrentConsent())
                    if (adapter != null) {
                        newAdapters.add(adapter)
                    }
                }
            }
        } catch (e: Error) {
            BIDLog.d(logTag, "Failed to create user NetworkAdapters.")
        }
    }

    /**
     * A null settings value gives a null adapter, which callers skip.
     */
    private fun createAdapter(settings: NetworkSettings?, consent: BIDConsent?): NetworkAdapter? {
        val settings = settings ?: return null
        return NetworkAdapter.createAdapter(settings, consent)
    }

    /**
     * Filtered adapters stay in the list but are never initialized. For example, network id 5
     * fails the default filter and remains uninitialized.
     */
    private fun applyAdapterSettings(adapters: ArrayList<NetworkAdapter>) {
        adapters.forEach { adapter ->
            if (!adapterFilter(adapter.networkId ?: 0)) {
                BIDLog.d(logTag, "${adapter.appKey} adapter FILTERED")
                return@forEach
            }
            // Logging and test mode are enabled before initialize, and only when the stored
            // configuration reports them.
            if (configuration?.logsEnabled() == true) {
                adapter.enableLogging()
            }
            if (configuration?.testMode() == true) {
                adapter.enableTesting()
            }
            adapter.initialize()
        }
    }
}
