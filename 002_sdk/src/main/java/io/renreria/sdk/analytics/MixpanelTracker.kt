package io.renreria.sdk.analytics

import android.content.Context
import android.os.Build
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Mixpanel-backed implementation of [AnalyticsEvent].
 *
 * Each [track] call enqueues an event map enriched with standard Mixpanel "special
 * properties" (`$os`, `$screen_width`, `distinct_id`, etc.). All enqueued events are
 * sent to the Mixpanel endpoint in a single batched POST via [flush].
 *
 * @param type Analytics type identifier.
 * @param token Mixpanel project token included as the `token` special property.
 * @param apiUrl Mixpanel ingest URL. When null or empty, defaults to
 *   `https://api.mixpanel.com/track/`.
 * @param secret Passed on to [AnalyticsEvent].
 * @param channels Set of [EventChannel]s passed on to [AnalyticsEvent].
 */
class MixpanelTracker(
    type: Int,
    token: String,
    apiUrl: String?,
    secret: String?,
    channels: Set<EventChannel>?
) : AnalyticsEvent(type, token, apiUrl, secret, channels) {

    val logTag = "BIDMixpanelAPI"
    /**
     * This property shadows the constructor argument, so inside the class `apiUrl` is always the
     * resolved value. A null or empty argument falls back to the default endpoint.
     */
    val apiUrl: String = if (apiUrl.isNullOrEmpty()) {
        "https://api.mixpanel.com/track/"
    } else {
        apiUrl
    }
    /**
     * Null until an accepted track call creates the list; flush empties it again.
     */
    private var pendingEvents: ArrayList<Map<String, Any?>>? = null

    /**
     * Adds a Mixpanel-formatted event to the in-memory queue.
     *
     * Enriches [properties] with standard Mixpanel special keys before queuing.
     * Logs a debug message and skips the event when [event] is null or empty.
     */
    override fun track(event: String?, properties: Map<String, Any?>?) {
        val context = BIDConfiguration.applicationContext
        // Rejected names return before any map is built, so the queue is unchanged.
        if (event.isNullOrEmpty()) {
            BIDLog.d(logTag, "Unsupported event name: $event")
            return
        }
        // Caller properties go in first, so the special keys added later overwrite any caller
        // entry with the same name, such as "time".
        val data = mutableMapOf<String, Any?>()
        if (properties != null) {
            data.putAll(properties)
        }
        // With no context there is no advertising id, and both distinct_id and $device_id fall
        // back to secret. If that is also null, they hold the string "null".
        val id = if (context != null) AppInfo.getAdvertisingId(context) else null
        val specialParams = mutableMapOf<String, Any>()
        specialParams["token"] = token
        // Each value goes through toString(), so a missing context stores the literal "null"
        // instead of leaving the key out.
        specialParams["\$app_build_number"] = (if (context != null)
            AppInfo.getVersionCode(context) else null).toString()
        specialParams["\$app_version_string"] = (if (context != null)
            AppInfo.getVersionName(context) else null).toString()
        specialParams["\$os"] = "Android"
        specialParams["\$os_version"] = Build.VERSION.RELEASE.toString()
        specialParams["\$screen_width"] = (if (context != null)
            DeviceInfo.getDisplayMetrics(context)?.widthPixels else null).toString()
        specialParams["\$screen_height"] = (if (context != null)
            DeviceInfo.getDisplayMetrics(context)?.heightPixels else null).toString()
        specialParams["\$manufacturer"] = "${Build.MANUFACTURER}"
        specialParams["\$model"] = "${Build.MODEL}"
        specialParams["distinct_id"] = (id ?: secret).toString()
        // A new UUID per call gives every queued event its own insert id.
        specialParams["\$insert_id"] = UUID.randomUUID().toString()
        specialParams["\$device_id"] = (id ?: secret).toString()
        // Whole seconds, truncated. For example, 12_345_678 ms becomes 12_345.
        specialParams["time"] = System.currentTimeMillis() / 1000L
        data.putAll(specialParams)

        val params = mapOf<String, Any>(
            "event" to event, "properties" to data
        )

        // Under the same lock as flush, which takes and empties the list on an IO thread.
        synchronized(this) {
            if (pendingEvents == null) {
                pendingEvents = arrayListOf()
            }
            pendingEvents?.add(params)
        }

    }

    /**
     * Serialises the current [pendingEvents] list as a GZIP-compressed JSON payload and POSTs
     * it to the Mixpanel `/track/` endpoint with `strict=1&ip=1` query parameters.
     *
     * The request runs in a coroutine on [Dispatchers.IO]; this method returns immediately.
     * Exceptions thrown while sending are caught and reported as a failure.
     *
     * @param onResult Callback invoked with `"send_log_success"` or
     *   `"send_log_failure"` depending on the HTTP outcome.
     */
    override fun flush(onResult: (String) -> Unit) {
        // A new scope is created on each call, so flush returns at once and onResult runs on an
        // IO thread, not the caller's thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.IO) {

                    // The request body holds whatever is queued when this line runs. Events
                    // tracked afterwards are not in this request.
                    // Taken and emptied in one step: the same provider may be flushed twice at once.
                    val events = synchronized(this@MixpanelTracker) { JSONArray(pendingEvents).toString().also { pendingEvents = null } }


                    val byteArrayOutputStream = ByteArrayOutputStream()
                    // use closes the gzip stream, which writes the GZIP trailer. toByteArray must
                    // run after the close or the payload is truncated.
                    GZIPOutputStream(byteArrayOutputStream)?.use { gzip ->
                        gzip.write(events.toByteArray())
                    }
                    val gzipped: ByteArray = byteArrayOutputStream.toByteArray()
                    // This builds "strict=1&ip=1". The URL is joined with "?", so apiUrl must not
                    // already carry a query string.
                    val mixpanelParams = arrayOf("strict=1", "ip=1").joinToString("&")

                    val connection = (URL("$apiUrl?$mixpanelParams").openConnection() as HttpURLConnection)
                    connection?.run {
                        requestMethod = "POST"
                        // Both timeouts are 30000 ms, or 30 s each.
                        connectTimeout = 30000
                        readTimeout = 30000
                        setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                        setRequestProperty("Pragma", "no-cache")
                        setRequestProperty("Expires", "0")
                        setRequestProperty("accept", "application/json")
                        setRequestProperty("Content-Type", "application/json")
                        // The body is compressed, while Content-Type describes the JSON inside it.
                        setRequestProperty("Content-Encoding", "gzip")
                        doOutput = true

                        DataOutputStream(outputStream).use { wr -> wr.write(gzipped); wr.flush() }


                        when (responseCode) {
                            HttpURLConnection.HTTP_OK -> { // OK
                                // The body is read only on 200, and any 200 reports
                                // "send_log_success" whether or not the body is empty.
                                val response = BufferedReader(
                                    InputStreamReader(inputStream, "UTF-8")
                                ).readLines().joinToString("")

                                when (response.isEmpty()) {
                                    true -> {
                                        onResult("send_log_success")
                                        BIDLog.d(logTag, "Send logs FAILED. Error: Unknown error")
                                    }
                                    else -> {
                                        onResult("send_log_success")
                                        BIDLog.d(logTag, "Send logs SUCCEEDED")
                                    }
                                }
                            }
                            // Every non-200 status reports "send_log_failure". The branches differ
                            // only in the log text.
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                BIDLog.d(logTag, "ERROR loading networks. pubid or bundleid mismatch")
                                onResult("send_log_failure")
                            }
                            HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_ACCEPTABLE, HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> {
                                BIDLog.d(logTag, "CONNECTION ERROR loading networks. HTTP $responseCode")
                                onResult("send_log_failure")
                            } else -> {
                                BIDLog.d(logTag, "ERROR loading networks. HTTP:$responseCode")
                                onResult("send_log_failure")
                            }
                        }
                        disconnect()
                    }
                }
            } catch (e: Exception) {
                // Any exception, such as a malformed URL, a timeout or another I/O error, reports
                // "send_log_failure".
                onResult("send_log_failure")
                BIDLog.d(logTag, "Error Http url connection. Error - ${e.localizedMessage}")
            }
        }
    }

}
