/*
 * Turns a network's bid data into a RenreriaBid and hands it, or an Error, to the caller's
 * completion callback. The constructor picks the adapter key, name and version by network id and
 * keeps them in fields that every later request reads. Native bid data completes at once, while a
 * String adm goes through Prebid initialization and parameter checks. It then gets a
 * PrebidConfiguration from the video or banner builder and an OpenRTB request, which a
 * ModelController sends. The listener reads adm, price and the notice URLs from the response into
 * an OrtbBid.
 */
package io.renreria.sdk.bid

import android.util.Log
import io.renreria.sdk.AdFormat
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.BIDLog
import io.renreria.sdk.bid.prebid.AdNetwork
import io.renreria.sdk.bid.prebid.BannerParams
import io.renreria.sdk.bid.prebid.BannerSize
import io.renreria.sdk.bid.prebid.Prebid
import io.renreria.sdk.bid.prebid.VideoParameters
import io.renreria.sdk.bid.prebid.VideoSpec
import io.renreria.sdk.bid.prebid.api.data.AdType
import io.renreria.sdk.bid.prebid.api.data.InitStatus
import io.renreria.sdk.bid.prebid.configuration.PrebidConfiguration
import io.renreria.sdk.bid.prebid.rendering.models.openrtb.OpenRtbBidRequest
import io.renreria.sdk.bid.prebid.rendering.models.openrtb.bidRequests.Regs
import io.renreria.sdk.bid.prebid.rendering.networking.NetworkResponseListener
import io.renreria.sdk.bid.prebid.rendering.networking.NetworkResult
import io.renreria.sdk.bid.prebid.rendering.networking.modelcontrollers.ModelController
import io.renreria.sdk.bid.prebid.rendering.networking.parameters.RequestParameters
import io.renreria.sdk.bid.prebid.rendering.sdk.RenderingSdk
import io.renreria.sdk.mediation.Waterfall
import java.util.EnumSet

/**
 * One instance is tied to the single network id given at construction. Its adapter fields apply to
 * every request made through it.
 */
internal class PrebidBidder(networkId:Int):RenreriaBidRequester {

    /**
     * These three stay null for any network id outside 4, 13 and 15, and are still passed as null
     * into each request's configuration.
     */
    private var adapterKey:String? = null
    private var adapterVersion:String? = null
    private var adapterName:String? = null

    init {
        // Only id 4 also registers a network with Prebid. Ids 13 and 15 set just the adapter
        // identity fields.
        when (networkId) {
            4 -> {
                Prebid.addNetwork(AdNetwork.VUNGLE)
                adapterName = "Vungle"
                adapterVersion = "7.3.2"
                adapterKey = "vungle"
            }
            13 -> {
                adapterName = "BigoAds"
                adapterVersion = "1.2.0"
                adapterKey = "bigoAds"
            }
            15 -> {
                adapterName = "Mintegral"
                adapterVersion = "16.6.1"
                adapterKey = "mintegral"
            }
            else -> {
                // An unsupported id only logs here and does not throw, so the instance is still
                // built and its requests go out without adapter details.
                Log.e("renreriaSDK",
                    "The current version of the SDK does not support in-app bidding for ${Waterfall.networkName(networkId)} adapter")
            }
        }
    }

    override fun requestBidsWithCompletion(bidData:Any?,
                                           adTag:String?,
                                           appId:String?,
                                           accountId:String?,
                                           adFormat: AdFormat?,
                                           testMode:Boolean?,
                                           coppa:Boolean?,
                                           bidCompletion: (RenreriaBid?, Error?) -> Unit){
        // A BIDNativeBidData already holds its price and notifier, so it completes at once, with no
        // Prebid initialization and no network call. A String is sent as the adm of a new request.
        // Any other value, including null, fails at once.
        when (bidData) {
            is BIDNativeBidData -> {
                // The three nulls fill the nurl, lurl and burl slots, going by the argument order
                // used at 143, and the bid's own notifier goes last instead.
                val renreriaBid = OrtbBid(bidData.getNativeBidObject(),
                                        bidData.getPriceValue(),
                                        null,
                                        null,
                                        null,
                                        bidData.getNotifier())
                bidCompletion(renreriaBid, null)
            }
            is String -> {
                // Initialization comes before the parameter checks, so a failed init is reported
                // even when parameters are also missing.
                initialize { completed ->
                    if (!completed){
                        bidCompletion(null, Error("Prebid is not initialized"))
                        return@initialize
                    }
                    // Checks run in the order adTag, appId, accountId, adFormat, and only the
                    // first missing one is reported before returning.
                    if(adTag == null) {
                        bidCompletion(null, Error("Parameter 'adTag' is null"))
                        return@initialize
                    }
                    if(appId == null) {
                        bidCompletion(null, Error("Parameter 'appId' is null"))
                        return@initialize
                    }
                    if(accountId == null) {
                        bidCompletion(null, Error("Parameter 'accountId' is null"))
                        return@initialize
                    }
                    if(adFormat == null) {
                        bidCompletion(null, Error("Parameter 'adFormat' is null"))
                        return@initialize
                    }
                    val requestParams = RequestParameters()
                    val bidRequest = OpenRtbBidRequest()
                    // The store URL is copied only when configured, so an unset value leaves the
                    // request's default in place.
                    if(BIDConfiguration.storeUrl != null) bidRequest.app.storeUrl = BIDConfiguration.storeUrl
                    val regs = Regs()
                    // The ad format's typeAds string picks the builder. Any other value completes
                    // with an error before any request object is used further.
                    val prebidConfig = when(adFormat.typeAds){
                        "full_screen_ads" -> buildVideoConfig(adFormat.isRewarded)
                        "banner_ads" -> buildBannerConfig(adFormat)
                        else -> {
                            bidCompletion(null, Error("Unsupported ad format ${adFormat.typeAds}"))
                            return@initialize
                        }
                    }
                    // These caller values are layered onto whatever the builder produced, so both
                    // video and banner configurations carry the same identity and adm.
                    prebidConfig.appId = appId
                    prebidConfig.setAdm(bidData)
                    prebidConfig.adTag = adTag
                    prebidConfig.accountId = accountId
                    prebidConfig.setAdapterKey(adapterKey)
                    prebidConfig.setAdapterName(adapterName)
                    prebidConfig.setAdapterVersion(adapterVersion)
                    // Only an explicit true gives 1. False and null both give 0.
                    regs.coppa = when(coppa){
                        true -> 1
                        else -> 0
                    }
                    bidRequest.regs = regs
                    // testMode goes in unchanged, so null stays null. The currency list is always
                    // USD only.
                    bidRequest.test = testMode
                    bidRequest.currencies = arrayListOf("USD")
                    requestParams.bidRequest = bidRequest

                    // The listener's three callbacks map to one outcome each: parsed bid, failure
                    // text, or exception message.
                    val controller = ModelController(prebidConfig, requestParams, object : NetworkResponseListener {
                        override fun onResponse(response: NetworkResult.Response) {
                            val result = response.result!!
                            val adm = JsonFinder.findValue(result, "adm")?.toString()
                            // The price is parsed from its string form, so a value of 1.25 gives
                            // 1.25 and a missing price gives 0.0.
                            val price = JsonFinder.findValue(result, "price")?.toString()?.toDouble() ?: 0.0
                            val nurl = JsonFinder.findValue(result, "nurl")?.toString()
                            val lurl = JsonFinder.findValue(result, "lurl")?.toString()
                            val burl = JsonFinder.findValue(result, "burl")?.toString()
                            // The last argument is null because a bid from the network has no
                            // notifier, unlike the native path.
                            val renreriaBid = OrtbBid(adm, price, nurl, lurl, burl, null)
                            bidCompletion(renreriaBid, null)
                        }
                        override fun onFailure(error: String, responseTime: Long) {
                            bidCompletion(null, Error(error))
                        }
                        override fun onError(exception: Exception, responseTime: Long) {
                            bidCompletion(null, Error("${exception.message}"))
                        }
                    })
                    // The request runs only after every check has passed and the configuration is
                    // complete.
                    controller.execute()
                }
            }
            else -> bidCompletion(null, Error("Unsupported bid data"))
        }
    }

    /**
     * Builds a VAST-only configuration whose config id depends on the rewarded flag: true gives
     * VIDEO_REWARDED_TAG, otherwise VIDEO_INTERSTITIAL_TAG.
     */
    private fun buildVideoConfig(isRewarded:Boolean):PrebidConfiguration {
        val configId = when (isRewarded) {
            true -> VIDEO_REWARDED_TAG
            else -> VIDEO_INTERSTITIAL_TAG
        }
        val prebidConfig = PrebidConfiguration()
        prebidConfig.configId = configId
        prebidConfig.adTypes = EnumSet.of(AdType.VAST)
        prebidConfig.isRewarded = isRewarded
        val mimes = listOf("video/mp4")
        val protocols = listOf(VideoSpec.Protocol.VAST_2_0, VideoSpec.Protocol.VAST_3_0)
        val api = listOf(VideoSpec.Api.VPAID_1, VideoSpec.Api.VPAID_2, VideoSpec.Api.MRAID_1, VideoSpec.Api.OMID_1)
        val deviceManager = RenderingSdk.getInstance().deviceDataManager()
        // The video size is the device's current width and height as reported by the rendering
        // SDK's device data manager, not a fixed size.
        val bannerSize = BannerSize(deviceManager.width(), deviceManager.height())
        // Duration, bitrate, skip and linearity are fixed values, the same for rewarded and
        // interstitial requests.
        val videoParams = VideoParameters(mimes).apply {
            minDuration = 100
            maxDuration = 999
            startDelay = 0
            maxBitrate = 9999
            skip = 1
            size = bannerSize
            linearity = 1
            apis = api
            setVideoSpecProtocols(protocols)
        }
        prebidConfig.videoParams = videoParams
        prebidConfig.enabled = true
        return prebidConfig
    }

    /**
     * Builds a BANNER-only configuration whose size comes from the ad format's current format
     * string.
     */
    private fun buildBannerConfig(adFormat:AdFormat?):PrebidConfiguration {
        val prebidConfig = PrebidConfiguration()
        prebidConfig.configId = "prebid-demo-video-outstream"
        prebidConfig.enabled = true
        prebidConfig.adTypes = EnumSet.of(AdType.BANNER)
        val bannerParams = BannerParams()
        // Only these three format strings set a size. Any other string, or a null adFormat, leaves
        // BannerParams with whatever sizes it starts with.
        when (adFormat?.currentFormat()) {
            "banner_320x50" -> {
                bannerParams.sizes = setOf(BannerSize(320, 50))
            }
            "banner_728x90" -> {
                bannerParams.sizes = setOf(BannerSize(728, 90))
            }
            "banner_300x250" -> {
                bannerParams.sizes = setOf(BannerSize(300, 250))
            }
        }
        // The device size is set whatever size was chosen above.
        val deviceManager = RenderingSdk.getInstance().deviceDataManager()
        bannerParams.setDeviceSize(deviceManager.width(), deviceManager.height())
        bannerParams.position = 1
        bannerParams.placement = "interstitial"
        bannerParams.isClosable = false
        bannerParams.isFullScreen = false
        bannerParams.apiFrameworks = intArrayOf(2)
        bannerParams.setPlacementTypes(intArrayOf(1,2))
        prebidConfig.bannerParams = bannerParams
        return prebidConfig
    }

    companion object {

        /**
         * Reports true at once, on the caller's thread, when Prebid is already initialized.
         * Otherwise it starts Prebid's own initialization and reports its outcome later.
         */
        fun initialize(completion:(Boolean) -> Unit){

            fun onInit(status: InitStatus){
                // Only SUCCEEDED counts as done, and any other status reports false. The callback
                // runs before the log line is written.
                val completed = status == InitStatus.SUCCEEDED
                completion(completed)
                BIDLog.d("Prebid", "initialize is $completed")
            }

            // No flag guards a call made while initialization is still running, so each such call
            // starts Prebid.initialize again.
            when (Prebid.isInitialized) {
                true -> completion(true)
                false -> Prebid.initialize(BIDConfiguration.applicationContext){ onInit(it) }
            }
        }

        /**
         * Config ids used by buildVideoConfig for the rewarded and interstitial cases.
         */
        const val VIDEO_REWARDED_TAG = "prebid-demo-video-rewarded-320-480"
        const val VIDEO_INTERSTITIAL_TAG = "prebid-demo-video-interstitial-320-480"
    }
}
