/*
 * Queues analytics events in memory and sends them in one batch to the endpoint. track merges
 * caller params with app, OS, screen and device fields and appends the event under the instance
 * lock. flush swaps the queue out under the same lock, then serializes it as a JSON array, gzips
 * it and POSTs it on an IO coroutine. It reports the outcome to its callback as a string, and
 * events tracked after the swap wait for the next flush.
 */
package io.renreria.sdk.analytics

import android.os.Build
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class RenreriaAnalyticsEvent constructor(type: Int, token: String, endpoint: String, secret: String?, flags: Set<EventChannel>?): AnalyticsEvent(type, token, endpoint, secret, flags) {

    private val tag = "RenreriaAnalyticsAPI"
    /**
     * Null until the first track and again after each flush; reads and writes happen only inside
     * synchronized(this).
     */
    private var pendingEvents: ArrayList<Map<String, Any?>>? = null

    override fun track(eventName: String?, params: Map<String, Any?>?) {
        val context = BIDConfiguration.applicationContext
        // Null or empty names are logged and dropped, so nothing is queued for them.
        if (eventName.isNullOrEmpty()) {
            BIDLog.d(tag, "Unsupported event name: $eventName")
            return
        }

        var data = mutableMapOf<String, Any?>()

        // User properties
        params?.let {
            // Caller params go in first, so any key they share with the fixed fields below is
            // overwritten by the SDK value.
            data.putAll(it)
        }

        val advertisingId = context?.let { AppInfo.getAdvertisingId(it) }

        //Optional screen sizes
        val displaySize = context?.let {
            DeviceInfo.getDisplayMetrics(it)
        }

        // Calling toString on a null value gives the text "null" rather than dropping the key; for
        // example, with no context, $screen_width becomes "null". The ID fields fall back to
        // secret when no advertising ID is found. time is whole seconds, so 12,345 ms becomes 12.
        data.putAll(mapOf(
            "token" to token,
            "\$app_build_number" to context?.let { AppInfo.getVersionCode(it) }.toString(),
            "\$app_version_string" to context?.let { AppInfo.getVersionName(it) }.toString(),
            "\$os" to "Android",
            "\$os_version" to Build.VERSION.RELEASE.toString(),
            "\$screen_width" to displaySize?.widthPixels.toString(),
            "\$screen_height" to displaySize?.heightPixels.toString(),
            "\$manufacturer" to Build.MANUFACTURER.toString(),
            "\$model" to Build.MODEL.toString(),
            "distinct_id" to (advertisingId ?: secret).toString(),
            "\$insert_id" to UUID.randomUUID().toString(),
            "\$device_id" to (advertisingId ?: secret).toString(),
            "time" to (System.currentTimeMillis() / 1000)
        ))

        val eventItem = mapOf("event" to eventName, "properties" to data)
        // A null or empty queue is replaced with a new list before the event is added, under the
        // same lock as flush, which takes and empties the queue on an IO thread.
        synchronized(this) {
            if (pendingEvents.isNullOrEmpty()) {
                pendingEvents = ArrayList()
            }
            pendingEvents?.add(eventItem)
        }
    }

    override fun flush(onResult: (String) -> Unit) {
        // Each call launches on a fresh scope and returns at once, so two flushes can run
        // concurrently.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                withContext(Dispatchers.IO) {
                    // Taken and emptied in one step: the same provider may be flushed twice at once.
                    val serialized = synchronized(this@RenreriaAnalyticsEvent) { JSONArray(pendingEvents).toString().also { pendingEvents = null } }

                    val serializedData = serialized.toByteArray(Charsets.UTF_8)
                    val os = ByteArrayOutputStream()
                    // use closes the gzip stream before toByteArray so the gzip trailer is
                    // written; reading os before that would give a truncated body.
                    GZIPOutputStream(os).use { it.write(serializedData) }
                    val compressed = os.toByteArray()

                    val params = listOf("strict=1", "ip=1")
                    // endpoint is used as given and the two fixed flags are appended after a '?'.
                    val url = URL("$endpoint?${params.joinToString("&")}")

                    val con = url.openConnection() as HttpURLConnection
                    con.apply {
                        requestMethod = "POST"
                        // A timeout throws and lands in the catch below, which reports failure.
                        connectTimeout = 30000
                        readTimeout = 30000
                        setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                        setRequestProperty("Pragma", "no-cache")
                        setRequestProperty("Expires", "0")
                        setRequestProperty("accept", "application/json")
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Content-Encoding", "gzip")
                        doOutput = true

                        DataOutputStream(outputStream).use {
                            it.write(compressed)
                            it.flush()
                        }
                    }
                    // Reading responseCode sends the request if needed and blocks until the reply
                    // status arrives.
                    val responseCode = con.responseCode
                    // Any 200 reports success to the callback, even when the body is empty and the
                    // log says failed.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val response = con.inputStream.bufferedReader(Charsets.UTF_8).use { it.lineSequence().joinToString("") }
                        if (response.isEmpty()) {
                            BIDLog.d(tag, "Send logs FAILED. Error: Unknown error")
                        } else {
                            BIDLog.d(tag, "Send logs SUCCEEDED")
                        }
                        onResult("send_log_success")
                    } else {
                        // Only the log text depends on the code: 404 reads as an ID mismatch, 504,
                        // 406 and 403 as connection errors, and the rest get a generic message.
                        var debugLog: String = when (responseCode) {
                            HttpURLConnection.HTTP_NOT_FOUND -> "ERROR loading networks. pubid or bundleid mismatch"
                            HttpURLConnection.HTTP_GATEWAY_TIMEOUT ,
                            HttpURLConnection.HTTP_NOT_ACCEPTABLE, HttpURLConnection.HTTP_FORBIDDEN -> "CONNECTION ERROR loading networks. HTTP $responseCode"
                            else -> "ERROR loading networks. HTTP:$responseCode"
                        }
                        BIDLog.d(tag, debugLog)
                        // onResult runs on an IO thread for both outcomes; the string argument
                        // tells success from failure.
                        onResult("send_log_failure")
                    }
                    con.disconnect()
                }
            } catch (e: Exception) {
                // This covers URL, connection, write and read failures. The batch was already
                // taken from the queue, so those events are not sent again.
                onResult("send_log_failure")
                BIDLog.d(tag, "Error Http url connection. Error - ${e.localizedMessage}")
            }
        }
    }
}
