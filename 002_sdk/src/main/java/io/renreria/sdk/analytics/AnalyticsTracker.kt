/*
 * Records analytics events in a local log database and forwards them to registered providers in
 * periodic batches. track adds app and device fields to each event, and persistEvent stores it as
 * a JSON key/value array under its channel group. flushEvents later reads every stored row,
 * rebuilds its parameters, and hands them to the main or verbose providers. It then asks each
 * provider to flush and deletes that group's read rows once a provider reports success. State
 * lives in the companion: a single tracker instance holding the database, flush timer and
 * providersReady flag, plus the two provider lists. start must run first, setProviders triggers
 * the first flush, and the 60-second FlushTimer and the state listener then repeat, pause or
 * resume the cycle.
 */
package io.renreria.sdk.analytics

import android.os.CountDownTimer
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.MessageListener
import io.renreria.sdk.SdkEventHub
import io.renreria.sdk.analytics.db.LogDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AnalyticsTracker  {

    private val logTag = "Analytics"
    private var pubId: String? = null
    private var config: BIDConfiguration? = null
    /**
     * Reacts to messages from SdkEventHub. "stop" halts the flush cycle and closes the database,
     * while "resume" runs a flush, which restarts the timer when it ends; any other message is
     * ignored.
     */
    private class StateListener : MessageListener {
        override fun onMessage(state: String) {
            when (state) {
                "stop" -> {
                    instance?.flushTimer?.cancel()
                    instance?.database?.close()
                }
                "resume" -> {
                    flushEvents()
                }
            }
        }
    }

    companion object{
        @JvmStatic
        private var instance: AnalyticsTracker? = null
        @JvmStatic
        private var mainProviders: List<AnalyticsEvent>? = null
        @JvmStatic
        private var verboseProviders: List<AnalyticsEvent>? = null
        @JvmStatic
        private val stateListener: MessageListener = StateListener()

        /**
         * A tracker created here has no pub id, database or timer, and since instance is then
         * non-null, a later start call skips its setup.
         */
        fun getOrCreate(): AnalyticsTracker {
            return instance ?: AnalyticsTracker().also { instance = it }
        }

        /**
         * A provider whose flags hold both channels lands in both lists, and one with null flags
         * in neither.
         */
        fun setProviders(providers: List<AnalyticsEvent>){


            val mainList: ArrayList<AnalyticsEvent> = ArrayList()
            val verboseList: ArrayList<AnalyticsEvent> = ArrayList()

            for (item in providers) {
                if (item.flags?.contains(EventChannel.mainChannel) == true)
                    mainList.add(item)
                if (item.flags?.contains(EventChannel.verboseChannel) == true)
                    verboseList.add(item)
            }
            mainProviders = mainList
            verboseProviders = verboseList
            // Once this is set, persistEvent stops storing events for a channel with no providers,
            // and the stored rows of an empty channel are deleted below since nothing would send
            // them.
            instance?.providersReady = true
            CoroutineScope(Dispatchers.IO).launch {

                if (mainList.isEmpty())
                    instance?.database?.deleteByGroup("main")
                if (verboseList.isEmpty())
                    instance?.database?.deleteByGroup("verbose")
            }
            BIDLog.d(instance?.logTag, "Providers SET")

            // While the app is stopped no flush starts here; the "resume" message starts it later.
            if (!BIDConfiguration.isAppStopped)
                flushEvents()
        }
        fun getSessionId(): String? {
            return SessionTracker.instance?.sessionId
        }
        /**
         * Setup runs only once, and a call with a null pubId does nothing.
         * BIDConfiguration.applicationContext must be set beforehand, or the database stays null
         * and events are neither saved nor replayed.
         */
        fun start(pubId: String?, config: BIDConfiguration) {

            if (instance == null && pubId != null) {
                instance = AnalyticsTracker()

                instance?.pubId = pubId
                instance?.config = config
                SessionTimer.startTime = System.currentTimeMillis()
                if (instance?.database == null && BIDConfiguration.applicationContext != null && instance != null) {
                    val context = BIDConfiguration.applicationContext
                    instance?.database = context?.let { LogDatabase(it) }
                }

                BIDLog.d(instance?.logTag, "CREATED with pub id = " + pubId)
                SdkEventHub.addStateListener(stateListener)
                // The timer is only created here; it is first started at the end of a flush.
                instance?.flushTimer = FlushTimer()
            }
        }

        /**
         * Each parameter becomes one key/value object, e.g. {a=1} is stored as
         * [{"key":"a","value":1}], which flushEvents turns back into a map.
         */
        private suspend fun persistEvent(event: String, params: Map<String, Any?>) = withContext(Dispatchers.IO) {
            val jsonArray = JSONArray()
            params.forEach { (key, value) ->
                val jsonObject = JSONObject().apply {
                    put("key", key)
                    put("value", value)
                }
                jsonArray.put(jsonObject)
            }

            val body = jsonArray.toString()
            val group = EventChannel.channelNameFor(event)

            val instance = AnalyticsTracker.instance
            val database = instance?.database
            // Stored while the channel has providers, or while providers are not set yet
            if (group == "main") {
                // With no instance this check fails, and there is no database either, so the event
                // is dropped.
                if (mainProviders.isNullOrEmpty().not() || (instance?.providersReady == false)) {
                    database?.insertLog("main", body, event)
                }
            } else if (group == "verbose") {
                if (verboseProviders.isNullOrEmpty().not() || (instance?.providersReady == false)) {
                   database?.insertLog("verbose", body, event)
                }
            }
        }

        private fun flushEvents() {
            CoroutineScope(Dispatchers.IO).launch {
                // Logs stay stored until a provider reports "send_log_success", so a failed send
                // is replayed again on the next flush. Only the rows read here are then deleted.
                val logs = instance?.database?.getAllLogs()
                val sentRows = logs.orEmpty().map { it.rowId }
                logs?.forEach { log ->
                    val jsonArray = JSONArray(log.body)
                    val mergedParams = mutableMapOf<String, Any>()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val key = jsonObject.getString("key")
                        if(key=="waterfall"){
                            // Stored as a bracketed, comma separated list; restored as an IntArray
                            val valueObject =jsonObject.get("value")
                            try {
                                // The first and last characters are dropped and the rest parsed as
                                // comma separated ints, e.g. "[3, 5, 8]" gives [3, 5, 8]. An empty
                                // list "[]" leaves "", whose single empty piece fails toInt, so
                                // the value becomes [0].
                                val trimmedString = valueObject.toString().substring(1, valueObject.toString().length - 1)
                                val valuesArray = trimmedString.split(",").map { it.trim() }

                                valuesArray.map { it.toInt() }.toIntArray().let {
                                    mergedParams[key] = it
                                }
                            }catch (ex:Exception){
                                mergedParams[key] = intArrayOf(0)

                            }


                        }else{
                            val value = jsonObject.get("value")
                            mergedParams[key] = value

                        }

                    }
                    // Replays the rebuilt event to the providers of its channel before they are
                    // asked to flush below.
                    trackEvent(log.event, mergedParams)
                }
                // These flags let only the first success report per group trigger a delete, even
                // when several providers in that group report success.
                var mainEventSend = false
                var verboseEventSend = false
                verboseProviders?.forEach {
                    it.flush {sendState->
                        if (sendState=="send_log_success" && !verboseEventSend) {
                            verboseEventSend = true
                            CoroutineScope(Dispatchers.IO).launch {
                                instance?.database?.deleteByGroup("verbose", sentRows)


                            }
                        }
                    }
                }

                mainProviders?.forEach {
                    it.flush {sendState->
                        if (sendState=="send_log_success" && !mainEventSend) {
                            mainEventSend = true
                            CoroutineScope(Dispatchers.IO).launch {

                                instance?.database?.deleteByGroup("main", sentRows)

                            }
                        }
                    }
                }
                // Restarting the timer here repeats the flush every 60 seconds, even when no logs
                // were read.
                instance?.flushTimer?.start()
            }

        }

        fun track(name: String, params: Map<String, Any?>?) {
            // Events are dropped without notice while no application context is set.
            val context = BIDConfiguration.applicationContext ?: return
            val mutableParams = params?.toMutableMap() ?: mutableMapOf()
            // Requires start to have run with a pub id; with no instance or pub id the cast
            // throws.
            mutableParams["pubid"] = AnalyticsTracker.instance?.pubId as String
            mutableParams["sdk.session.id"] = getSessionId() ?: "Session ID not set"
            mutableParams["bundleId"] = AppInfo.getBundleId(context)
            mutableParams["app-name"] = AppInfo.getAppName(context)
            mutableParams["live"] = "true"
            mutableParams["screenScale"] = DeviceInfo.getDisplayMetrics(context)?.density.toString()
            mutableParams["arch"] = System.getProperty("os.arch") as String
            mutableParams["ifa"] = AppInfo.getAdvertisingId(context)
            // Seconds since the epoch with a millisecond fraction, e.g. 1234 ms gives 1.234.
            mutableParams["time"] = System.currentTimeMillis() / 1000.0

            CoroutineScope(Dispatchers.IO).launch {
                persistEvent(name, mutableParams)
            }
        }

        /**
         * Events whose channel is neither main nor verbose reach no provider.
         */
        private fun trackEvent(event: String, params: MutableMap<String, Any>) {

            val channel = EventChannel.channelFor(event)
            BIDLog.d(instance?.logTag, "Will track event '$event'." + " Original properties: $params")
            val listOfProviders = if (channel.isMain()) {
                mainProviders
            } else if (channel.isVerbose()) {
                verboseProviders
            } else null
            listOfProviders?.forEach {
                it.track(event, params)
            }


        }

    }
    private var database: LogDatabase? = null

    private var flushTimer: CountDownTimer? = null
    /**
     * False until setProviders runs; while false, persistEvent stores events of both channels.
     */
    private var providersReady = false

    /**
     * The tick interval equals the whole 60-second duration and onTick does nothing, so the work
     * happens in onFinish, which starts a flush that restarts this timer when it ends.
     */
    class FlushTimer: CountDownTimer(60 * 1000, 60 * 1000) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
             flushEvents()
        }

    }

}
