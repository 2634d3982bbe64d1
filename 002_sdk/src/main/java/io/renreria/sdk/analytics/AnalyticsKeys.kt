/*
 * Gathers the string keys used to name analytics events and their parameters, as compile-time
 * constants. They cover SDK lifecycle events, device and privacy fields, waterfall and session
 * details, and price data. Being const val in a companion object, each value is inlined as a
 * literal wherever it is used, so a changed value reaches callers only once they are recompiled.
 */
package io.renreria.sdk.analytics

class AnalyticsKeys {
    companion object {
        /**
         * Spellings mix dots, camelCase, underscores and hyphens, so each value must be copied
         * exactly rather than derived from its constant name.
         */
        const val SDK_START = "sdk.start"
        const val LOAD = "load"
        const val SHOW = "show"
        const val CLICK = "click"
        const val PUB_ID = "pubid"
        const val SDK_SESSION_ID = "sdk.session.id"

        const val BUNDLE_ID = "bundleId"

        const val ARCH = "arch"

        const val IFA = "ifa"
        const val LAT = "lat"
        const val LGT = "lgt"
        const val GDPR = "gdpr"
        const val CCPA = "ccpa"
        const val COPPA = "coppa"

        const val DEVICE_NAME = "deviceName"
        const val MODEL = "model"
        const val LOCALIZED_MODEL = "localizedModel"
        const val USER_INTERFACE_IDIOM = "userInterfaceIdiom"
        const val CARRIER_NAME = "carrierName"
        const val CARRIER_COUNTRY = "carrierCountry"
        const val MCC_CARRIER = "mcc\u0421arrier"
        const val MNC_CARRIER = "mnc\u0421arrier"
        const val CONNECTION_TYPE = "connectiontype"
        const val IS_VPN = "isVpn"
        const val DEVICE_ORIENTATION = "deviceOrientation"
        const val TOTAL_DISK_SPACE = "totalDiskSpace"
        const val FREE_DISK_SPACE = "freeDiskSpace"
        const val BRIGHTNESS = "brightness"
        const val OUTPUT_VOLUME = "outputVolume"
        const val IS_HEADSET = "isHeadset"
        const val PREF_LOCALE = "prefLocale"
        const val TIME_ZONE = "timeZone"
        const val BATTERY_LEVEL = "batteryLevel"
        const val BATTERY_STATE = "batteryState"
        const val PROCESSOR_COUNT = "processorCount"
        const val TOTAL_MEMORY = "totalMemory"
        const val FREE_MEMORY = "freeMemory"
        const val IS_ROOT = "isRoot"

        // Waterfall feature
        const val WATERFALL_ID = "waterfall.id"
        const val WATERFALL = "waterfall"

        const val SESSION_ID = "session.id"
        const val AD_FORMAT = "ad.format"

        const val SESSION_NAME = "session.name"
        const val SESSION_TIME = "session.time"

        const val WATERFALL_INDEX = "waterfall.index"

        const val DURATION = "duration"
        const val IMMEDIATE = "immediate"
        const val NETWORK_UID = "network.uid"
        const val NETWORK_SLUG = "network.slug"
        const val OK = "ok"
        const val CANCELLED = "cancelled"
        const val ERROR_CODE = "error.code"
        const val ERROR = "error"
        const val GET_FROM_CACHE = "get_from_cache"
        const val CANCEL = "cancel"
        const val SKIP_ALL = "skip-all"
        const val CACHE_SESSION = "cache.session"
        const val SHOW_SESSION = "show.session"

        // Price data
        const val REVENUE = "revenue"
        const val ECPM = "ecpm"
        const val REVENUE_PRECISION = "revenuePrecision"
        /**
         * This holds the same string as WATERFALL, so both names give one map key; putting both
         * into one map keeps only the value put last.
         */
        const val WATERFALL_KEY = "waterfall"
    }
}
