// Stand-in for the vendored header-bidding library (io.renreria.sdk.bid.prebid), which no registry
// serves. It holds only the members the SDK calls.
package io.renreria.sdk.bid.prebid.configuration

import io.renreria.sdk.bid.prebid.BannerParams
import io.renreria.sdk.bid.prebid.VideoParameters
import io.renreria.sdk.bid.prebid.api.data.AdType
import java.util.EnumSet

class PrebidConfiguration {
    var configId: String? = null
    var adTypes: EnumSet<AdType> = EnumSet.noneOf(AdType::class.java)
    var isRewarded: Boolean = false
    var enabled: Boolean = false
    var videoParams: VideoParameters? = null
    var bannerParams: BannerParams? = null
    var appId: String? = null
    var adTag: String? = null
    var accountId: String? = null

    // Fields, not properties, so the set-methods below are the only setters.
    @JvmField var adm: String? = null
    @JvmField var adapterKey: String? = null
    @JvmField var adapterName: String? = null
    @JvmField var adapterVersion: String? = null

    fun setAdm(adm: String?) {
        this.adm = adm
    }

    fun setAdapterKey(key: String?) {
        adapterKey = key
    }

    fun setAdapterName(name: String?) {
        adapterName = name
    }

    fun setAdapterVersion(version: String?) {
        adapterVersion = version
    }
}
