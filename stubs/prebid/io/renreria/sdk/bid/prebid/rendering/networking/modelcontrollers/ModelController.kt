// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid.rendering.networking.modelcontrollers

import android.os.Handler
import android.os.Looper
import io.renreria.sdk.bid.prebid.api.data.AdType
import io.renreria.sdk.bid.prebid.configuration.PrebidConfiguration
import io.renreria.sdk.bid.prebid.rendering.networking.NetworkResponseListener
import io.renreria.sdk.bid.prebid.rendering.networking.NetworkResult
import io.renreria.sdk.bid.prebid.rendering.networking.parameters.RequestParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Builds an OpenRTB 2.x bid request, POSTs it off the main thread to the bidding server named by
 * the Java system property [URL_PROPERTY], and answers the listener on the main thread.
 */
class ModelController(private val config: PrebidConfiguration,
                      private val params: RequestParameters,
                      private val listener: NetworkResponseListener) {

    fun execute() {
        val start = System.currentTimeMillis()
        val mainHandler = Handler(Looper.getMainLooper())
        CoroutineScope(Dispatchers.IO).launch {
            var connection: HttpURLConnection? = null
            try {
                val url = System.getProperty(URL_PROPERTY)
                    ?: throw IllegalStateException("System property '$URL_PROPERTY' is not set")
                val body = buildRequest().toString().toByteArray()
                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body) }
                val code = connection.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    val text = connection.inputStream.bufferedReader().use { it.readText() }
                    mainHandler.post { listener.onResponse(NetworkResult.Response(text)) }
                } else {
                    val time = System.currentTimeMillis() - start
                    mainHandler.post { listener.onFailure("HTTP $code", time) }
                }
            } catch (e: Exception) {
                val time = System.currentTimeMillis() - start
                mainHandler.post { listener.onError(e, time) }
            } finally {
                connection?.disconnect()
            }
        }
    }

    private fun buildRequest(): JSONObject {
        val bidRequest = params.bidRequest
        val imp = JSONObject()
            .put("id", "1")
            .put("instl", if (config.adTypes.contains(AdType.VAST) || config.bannerParams?.isFullScreen == true) 1 else 0)
        val video = config.videoParams
        if (config.adTypes.contains(AdType.VAST) && video != null) {
            imp.put("video", JSONObject()
                .put("mimes", JSONArray(video.mimes))
                .put("minduration", video.minDuration)
                .put("maxduration", video.maxDuration)
                .put("startdelay", video.startDelay)
                .put("maxbitrate", video.maxBitrate)
                .put("skip", video.skip)
                .put("w", video.size?.width)
                .put("h", video.size?.height)
                .put("linearity", video.linearity)
                .put("api", JSONArray(video.apis.map { it.value }))
                .put("protocols", JSONArray(video.protocols.map { it.value })))
        }
        val banner = config.bannerParams
        if (config.adTypes.contains(AdType.BANNER) && banner != null) {
            imp.put("banner", JSONObject()
                .put("format", JSONArray(banner.sizes.map { JSONObject().put("w", it.width).put("h", it.height) }))
                .put("pos", banner.position)
                .put("api", JSONArray(banner.apiFrameworks.toList()))
                .put("ext", JSONObject()
                    .put("placement", banner.placement)
                    .put("placementtypes", JSONArray(banner.placementTypes.toList()))
                    .put("closable", banner.isClosable)
                    .put("fullscreen", banner.isFullScreen)))
        }
        imp.put("ext", JSONObject()
            .put("prebid", JSONObject()
                .put("storedrequest", JSONObject().put("id", config.configId))
                .put("is_rewarded_inventory", if (config.isRewarded) 1 else 0))
            .put("adtag", config.adTag)
            .put("bidtoken", config.adm)
            .put("adapter", JSONObject()
                .put("key", config.adapterKey)
                .put("name", config.adapterName)
                .put("version", config.adapterVersion)))

        val request = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("imp", JSONArray().put(imp))
            .put("app", JSONObject()
                .put("id", config.appId)
                .put("storeurl", bidRequest.app.storeUrl)
                .put("publisher", JSONObject().put("id", config.accountId)))
            .put("cur", JSONArray(bidRequest.currencies ?: listOf("USD")))
        banner?.let { request.put("device", JSONObject().put("w", it.deviceWidth).put("h", it.deviceHeight)) }
        bidRequest.regs?.let { request.put("regs", JSONObject().put("coppa", it.coppa)) }
        bidRequest.test?.let { request.put("test", if (it) 1 else 0) }
        return request
    }

    companion object {
        /** Java system property holding the bidding-server URL; there is no default address. */
        const val URL_PROPERTY = "renreria.prebid.url"
    }
}
