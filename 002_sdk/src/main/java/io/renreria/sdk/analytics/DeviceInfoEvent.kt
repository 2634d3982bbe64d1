/*
 * Gathers a snapshot of device, network, power, storage and consent state into a flat string-keyed
 * map for an analytics event. getParams builds a new map on every call by running the probe
 * methods one after another, and withLocation adds coordinates to that result. Each probe reads
 * the application context from BIDConfiguration and catches its own exceptions. On failure it logs
 * under logTag and falls back to the text "null" or a null value, so one failed probe leaves the
 * other fields intact. The companion create copies its name and value from a base "sdk.start"
 * event.
 */
package io.renreria.sdk.analytics

import android.app.ActivityManager
import android.content.Context
import android.content.IntentFilter
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDConsent
import io.renreria.sdk.BIDLog
import java.util.Locale
import java.util.TimeZone

internal class DeviceInfoEvent : BaseEvent() {

    /**
     * Tag passed to every BIDLog.d call in the probe methods below.
     */
    val logTag  = "BIDSdkEvent"

    /**
     * Builds a new map through getParams rather than changing stored state, then adds the
     * coordinates. String templates turn a null lat or lgt into the text "null", and apply returns
     * that same map to the caller.
     */
    fun withLocation(lat : String?, lgt : String?) = getParams().apply {
        this?.put("lat", "$lat")
        this?.put("lgt", "$lgt")
    }

    /**
     * Builds a new map on every call by querying the system at that moment. No field is cached, so
     * two calls can differ, for example in battery level or orientation.
     */
    override fun getParams(): MutableMap<String, Any?>? {
        val map = mutableMapOf<String, Any?>()
        val context = BIDConfiguration.applicationContext

        // The template turns a missing consent object, or a missing flag on it, into the text
        // "null" instead of leaving the map value null.
        val consent = BIDConsent.getCurrentConsent()
        map["gdpr"] =  "${consent?.GDPR}"
        map["ccpa"] =  "${consent?.CCPA}"
        map["coppa"] =  "${consent?.COPPA}"

        map["deviceName"] = Build.DEVICE
        map["model"] = Build.MODEL
        map["localizedModel"] = Build.MODEL
        map["userInterfaceIdiom"] = Build.DEVICE
        map["carrierName"] = getCarrierName(context)
        map["carrierCountry"] = getCarrierCountry(context)
        map["mcc\u0421arrier"] = getMccCarrier(context)
        map["mnc\u0421arrier"] = getMncCarrier(context)
        map["connectiontype"] = getConnectionType(context)
        // Probes that return Boolean? or Long? are wrapped in templates, so a failed probe shows
        // up here as the text "null".
        map["isVpn"] = "${isVpnConnected(context)}"
        map["deviceOrientation"] = getDeviceOrientation(context)
        map["totalDiskSpace"] = "${getTotalDiskSpace()}"
        map["freeDiskSpace"] = "${getFreeDiskSpace()}"
        map["brightness"] = getBrightness(context)
        map["outputVolume"] = getOutputVolume(context)
        map["isHeadset"] = "${isHeadsetConnected(context)}"
        map["prefLocale"] = getPreferredLocale(context)
        map["timeZone"] = getTimeZone()
        map["batteryLevel"] = getBatteryLevel(context)
        map["batteryState"] = getBatteryState(context)
        map["processorCount"] = getProcessorCount()
        map["totalMemory"] = getTotalMemory(context)
        map["freeMemory"] = getFreeMemory(context)
        map["isRoot"] = DeviceInfo.isRooted()

        return map
    }

    /**
     * A null context turns the cast into a cast of null to a non-null type, which throws. The
     * catch then returns "null", and the other telephony and connectivity probes behave the same
     * way.
     */
    fun getCarrierName(context: Context?): String {
        try {
            val telephonyManager =
                context?.applicationContext?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return telephonyManager.networkOperatorName
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get carrier name ")
            return "null"
        }
    }

    fun getCarrierCountry(context: Context?): String {
        try {
            val telephonyManager =
                context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // If the operator country is null, the country of the default Locale is used instead.
            return telephonyManager.networkCountryIso ?: Locale.getDefault().country
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get carrier country ")
            return "null"
        }
    }

    fun getMccCarrier(context: Context?): String {
        try {
            val telephonyManager =
                context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val networkOperator = telephonyManager.networkOperator
            // The operator string starts with the three-digit mobile country code, so "310260"
            // gives "310". Anything shorter than three characters returns "null".
            if (networkOperator.length >= 3) {
                return networkOperator.substring(0, 3)
            }
            return "null"
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get carrier mobile country code")
        }
        return "null"
    }

    fun getMncCarrier(context: Context?): String {
        try {
            val telephonyManager =
                context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val networkOperator = telephonyManager.networkOperator
            // The network code is everything after the first three characters, so "310260" gives
            // "260" and "31026" gives "26". A string shorter than five characters returns "null".
            if (networkOperator.length >= 5) {
                return networkOperator.substring(3)
            }
            return "null"
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get mobile network code")
        }
        return "null"
    }

    fun getConnectionType(context: Context?): String {
        try {
            val connectivityManager =
                context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val nw = connectivityManager.activeNetwork
                val actNw = connectivityManager.getNetworkCapabilities(nw)
                // The checks run in order, so a network that reports both cellular and Wi-Fi
                // transports is labelled TRANSPORT_CELLULAR. No active network gives "null".
                return when {
                    actNw == null -> "null"
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "TRANSPORT_CELLULAR"
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "TRANSPORT_WIFI"
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "TRANSPORT_ETHERNET"
                    else -> "Other"
                }
            } else {
                // On older releases the legacy network type is mapped onto the same labels, so the
                // value has the same vocabulary on every SDK level. A present but disconnected
                // network also gives "null".
                val info = (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
                if (info == null || !info.isConnected)
                    return "null"
                return when (info.type) {
                    ConnectivityManager.TYPE_WIFI -> {
                        "TRANSPORT_WIFI"
                    }
                    ConnectivityManager.TYPE_MOBILE -> {
                        "TRANSPORT_CELLULAR"
                    }
                    ConnectivityManager.TYPE_ETHERNET -> {
                        "TRANSPORT_ETHERNET"
                    }
                    else -> {
                        "Other"
                    }
                }
            }
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed connection type")
        }

        return "null"
    }

    /**
     * Returns false when there is no active network, and null only when an exception is caught.
     */
    fun isVpnConnected(context: Context?): Boolean? {
        try {
            val connectivityManager =
                context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val nw = connectivityManager.activeNetwork
                val actNw = connectivityManager.getNetworkCapabilities(nw)
                return when {
                    actNw == null -> false
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
                    else -> false
                }
            } else {
                // Below Q, only the first entry of allNetworkInfo is inspected. It must have the
                // type name VPN, in any case, and be connected.
                val networkInfo = connectivityManager.allNetworkInfo
                if (networkInfo.isNotEmpty() && networkInfo[0].typeName.equals(
                        "VPN",
                        ignoreCase = true
                    ) && networkInfo[0].isConnected
                ) {
                    return true
                }
                return false
            }

        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed detect VPN connected")
        }
        return null
    }

    fun getDeviceOrientation(context: Context?): String {
        try {
            // A null context or configuration falls into the else branch and gives
            // ORIENTATION_UNDEFINED, not "null".
            return when (context?.resources?.configuration?.orientation) {
                ORIENTATION_LANDSCAPE -> "ORIENTATION_LANDSCAPE"
                ORIENTATION_PORTRAIT -> "ORIENTATION_PORTRAIT"
                else -> "ORIENTATION_UNDEFINED"
            }
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get device orientation")
        }
        return "null"
    }

    fun getTotalDiskSpace(): Long? {
        try {
            // Measures the volume that holds external storage, not internal app storage.
            val statStorage = StatFs(Environment.getExternalStorageDirectory().path)
            val totalBlocks = statStorage.blockCountLong
            val blockSize = statStorage.blockSizeLong
            // Converts bytes to MiB with integer division. For example, 1,000,000 blocks of 4096
            // bytes give 4,096,000,000 / 1,048,576 = 3906.
            return (totalBlocks * blockSize) / 1048576L
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get total disk space")
        }
        return null
    }

    fun getFreeDiskSpace(): Long? {
        try {
            val statStorage = StatFs(Environment.getExternalStorageDirectory().path)
            val availableBlocks = statStorage.availableBlocksLong
            val blockSize = statStorage.blockSizeLong
            // Uses available blocks, meaning those usable by the app, with the same MiB conversion
            // as the total.
            return (availableBlocks * blockSize) / 1048576L
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get free disk space")
        }
        return null
    }

    fun getBrightness(context: Context?): String {
        try {
            // The !! throws on a null context, and the catch returns "null". A default of -1 marks
            // a missing setting, which also ends in "null".
            val brightness = Settings.System.getInt(
                context?.contentResolver!!,
                Settings.System.SCREEN_BRIGHTNESS,
                -1
            )
            if (brightness != -1)
                return "$brightness"
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get brightness")
        }
        return "null"
    }

    fun getOutputVolume(context: Context?): String {
        try {
            val audio = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Reports the music stream as a fraction of its maximum. For example, 7 of 15 gives
            // "0.46666667".
            return "${currentVolume.toFloat() / maxVolume}"
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get output volume")
        }
        return "null"
    }

    fun isHeadsetConnected(context: Context?): Boolean? {
        try {
            val audio = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Before M only the legacy wired-headset flag is available. From M on, the output
            // devices are scanned.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return audio.isWiredHeadsetOn
            } else {
                val devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                for (device in devices) {
                    // Only the wired headset type matches here. Any other output device type
                    // leaves the result false.
                    if (device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        return true
                    }
                }
                return false
            }
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get is wired headset connected")
        }
        return null
    }

    fun getPreferredLocale(context: Context?) : String {
        try {
            val config = context?.resources?.configuration
            // From N the first entry of the locale list is taken, and older releases use the
            // single locale field.
            val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                config?.locales?.get(0)
            else
                config?.locale
            // A null configuration or locale gives an empty string, while an exception gives
            // "null".
            return locale?.toString() ?: ""
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed to get preferred locale")
        }
        return "null"
    }

    fun getTimeZone() : String {
        try {
            val localTimeZone = TimeZone.getDefault()
            // Uses the raw offset, so daylight saving is ignored, and integer division drops
            // minutes. An offset of +5:30 gives "GMT+5", and -3:30 gives "GMT-3" because the
            // negative number already carries its sign.
            val hours = localTimeZone.rawOffset/ 3600000
            val prefix = if(hours >= 0) "+" else ""
            return "GMT$prefix$hours"
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get time zone")
        }
        return "null"
    }

    fun getBatteryLevel(context: Context?) : String {
        try {
            val bm = context?.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // The capacity property is read as a percentage and passed through as text.
            val batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            return "$batLevel"
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get battery level")
        }
        return "null"
    }

    fun getBatteryState(context: Context?) : String {
        try {
            val ifilter = IntentFilter("android.intent.action.BATTERY_CHANGED")
            // Registering a null receiver for the sticky battery intent returns the last broadcast
            // without keeping a registration.
            val batteryStatus = context?.registerReceiver(null, ifilter)

            // A missing intent or status extra becomes -1, which maps to "Unknown".
            val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            return when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "Charging"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "Discharging"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Not Charging"
                BatteryManager.BATTERY_STATUS_FULL -> "Full"
                else -> "Unknown"
            }

        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get battery state")
        }
        return "null"
    }

    fun getProcessorCount() : String {
        try {
            // Counts the processors available to the JVM at this moment.
            return "${Runtime.getRuntime().availableProcessors()}"
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get processor count")
        }
        return "null"
    }

    fun getTotalMemory(context: Context?) : String {
        try {
            val memoryInfo = ActivityManager.MemoryInfo()
            val activityManager: ActivityManager? = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager?.getMemoryInfo(memoryInfo)
            // Total memory in MiB, which is bytes divided by 0x100000. For example, 4,294,967,296
            // bytes give "4096".
            return "${memoryInfo.totalMem / 0x100000L}"
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get total memory")
        }
        return "null"
    }

    fun getFreeMemory(context: Context?) : String {
        try {
            val memoryInfo = ActivityManager.MemoryInfo()
            val activityManager: ActivityManager? = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager?.getMemoryInfo(memoryInfo)
            // Available memory as reported by ActivityManager, in MiB with the same conversion.
            return "${memoryInfo.availMem / 0x100000L}"
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed get free memory")
        }
        return "null"
    }

    companion object {
        /**
         * Takes its name and value from BaseEvent.create("sdk.start"), so this event carries the
         * start event's identity while supplying the device fields through getParams.
         */
        fun create(): DeviceInfoEvent {
            val startEvent = BaseEvent.create("sdk.start")
            val event = DeviceInfoEvent()
            event.setName(startEvent.getName())
            event.setValue(startEvent.getValue())
            return event
        }
    }
}
