/*
 * Runs an HTTP GET for a url string on a background IO coroutine and delivers the outcome to a
 * callback on the main thread via dispatch_main. A 200 response passes the body text and status
 * code, any other status passes null json with the code and an Error, and a thrown exception
 * passes nulls with an Error.
 */
package io.renreria.sdk.api

import io.renreria.sdk.BIDLog
import io.renreria.sdk.utils.dispatch_main
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UrlFetcher {
    val tag = "GetNetworksWithURL"

    fun fetch(url: String?, onResult: (json: String?, errorcode: Int?, error: Error?) -> Unit) {

        // A null url returns without ever calling onResult, so callers get no callback at all.
        if (url == null) {
            BIDLog.d(tag, "ERROR failed to perform HTTPS request.")
            return
        }

        // fetch returns before the request runs; the scope is created for each call and never
        // stored.
        CoroutineScope(Dispatchers.IO).launch {
            // Parsing the url and opening the connection are guarded too, so a malformed url is
            // reported through onResult like any other failure.
            try {
                val endpoint = URL(url)
                val connection =
                    withContext(Dispatchers.IO) { endpoint.openConnection() } as HttpURLConnection
                connection.requestMethod = "GET"
                // Reading responseCode sends the request and blocks until the status line arrives.
                val responseCode = connection.responseCode

                // Any status other than 200, including other 2xx codes such as 204, takes this
                // error branch.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    dispatch_main {
                        val error = Error(
                            "ERROR performing request: " + responseCode + " - " + connection.responseMessage
                        )
                        onResult(null, responseCode, error)
                        BIDLog.d(
                            tag,
                            "ERROR performing request: " + responseCode + " - " + connection.responseMessage
                        )
                    }
                } else {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val outputBuilder = StringBuilder()
                    var line: String?
                    while (withContext(Dispatchers.IO) { reader.readLine() }.also { line = it } != null) {
                        outputBuilder.append(line)
                    }
                    withContext(Dispatchers.IO) { reader.close() }

                    val output = outputBuilder.toString()
                    dispatch_main {
                        onResult(output, responseCode, null)
                    }
                }
                // Reached after either status branch, but skipped when an exception jumps to the
                // catch.
                connection.disconnect()
            } catch (e: Exception) {
                // Failures report both json and errorcode as null.
                dispatch_main {
                    val error = Error("ERROR failed to perform HTTPS request. :${e.message}")

                    BIDLog.d(tag, "ERROR failed to perform HTTPS request. :" + e.message)
                    onResult(null, null, error)
                }
            }
        }
    }

}
