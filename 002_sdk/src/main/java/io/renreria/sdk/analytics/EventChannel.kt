/*
 * Decides which event channels, main or verbose, are enabled for this device, and routes each
 * event name to one of them. The two channels are lazily created singletons. parseChannels reads
 * the configuration's events object and keeps a channel only when its entry is present and passes
 * shouldSample. shouldSample admits listed advertising IDs outright and otherwise samples at the
 * given percentage.
 */
package io.renreria.sdk.analytics

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.renreria.sdk.BIDConfiguration
import org.json.JSONObject
import kotlin.random.Random

class EventChannel {

    private var main = false
    private var verbose = false

    fun isMain(): Boolean {
        return this.main
    }

    fun setMain(main: Boolean) {
        this.main = main
    }

    fun isVerbose(): Boolean {
        return this.verbose
    }

    fun setVerbose(verbose: Boolean) {
        this.verbose = verbose
    }

    private fun markMain(): EventChannel {
        this.main = true
        return this
    }

    private fun markVerbose(): EventChannel {
        this.verbose = true
        return this
    }

    companion object EventChannelHelper {

        /**
         * EventChannel does not override equals, so a parsed set is matched by identity against
         * these two instances.
         */
        val mainChannel: EventChannel by lazy { EventChannel().markMain() }

        val verboseChannel: EventChannel by lazy { EventChannel().markVerbose() }

        fun channelFor(eventName: String): EventChannel {
            // Only sdk.start, load, show and click count as main, and every other name goes to
            // verbose. channelNameFor repeats this test and must stay in step with it.
            val isMain = eventName == "sdk.start" || eventName == "load" || eventName == "show" || eventName == "click"
            return if (isMain) mainChannel else verboseChannel
        }

        fun channelNameFor(eventName: String): String {
            val isMain = eventName == "sdk.start" || eventName == "load" || eventName == "show" || eventName == "click"
            return if (isMain) "main" else "verbose"
        }

        /**
         * Returns null for a null configuration, a missing events object, or any exception,
         * including one from the advertising ID lookup. An empty set means neither channel was
         * present and sampled.
         */
        fun parseChannels(configuration: JSONObject?): Set<EventChannel>? {
            if (configuration == null) {
                return null
            }
            return try {
                val result = mutableSetOf<EventChannel>()

                // Parse "main" channel
                val main = configuration.getJSONObject("events").optJSONObject("main")
                val mainRate = main?.optDouble("rate")
                val mainDeviceIds = parseDeviceIds(main)
                val shouldSendMain = shouldSample(
                    deviceIds = mainDeviceIds,
                    rate = mainRate,
                    context = BIDConfiguration.applicationContext
                )
                if (shouldSendMain && main != null) {
                    result.add(mainChannel)
                }

                // Parse "verbose" channel
                val verbose = configuration.getJSONObject("events").optJSONObject("verbose")
                val verboseRate = verbose?.optDouble("rate")
                val verboseDeviceIds = parseDeviceIds(verbose)
                val shouldSendVerbose = shouldSample(
                    deviceIds = verboseDeviceIds,
                    rate = verboseRate,
                    context = BIDConfiguration.applicationContext
                )
                if (shouldSendVerbose && verbose != null) {
                    result.add(verboseChannel)
                }

                result
            } catch (e: Exception) {
                null
            }
        }

        fun parseDeviceIds(channel: JSONObject?): List<String>? {
            val deviceIdsJson = channel?.optJSONArray("deviceids") ?: return null
            return try {
                buildList {
                    for (i in 0 until deviceIdsJson.length()) {
                        val deviceId = deviceIdsJson.optString(i)
                        if (deviceId != null) add(deviceId)
                    }
                }
            } catch (e: Exception) {
                null
            }
        }

        fun shouldSample(deviceIds: List<String>?, rate: Double?, context: Context?): Boolean {
            // The advertising ID is fetched on every call, even without device IDs, and this
            // blocking call's exceptions reach the caller.
            val advertisingId = context?.let { AdvertisingIdClient.getAdvertisingIdInfo(it).id }
            if (advertisingId != null && deviceIds != null && deviceIds.contains(advertisingId)) {
                return true
            }

            if (rate == null) {
                return true
            }

            // Compare the percentage rate to a random value using Kotlin's Random.nextDouble()
            val random = Random.nextDouble()
            return random <= (rate / 100.0)
        }
    }
}
