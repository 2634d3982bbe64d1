// Stand-in for the liftoff network adapter (network id 4, in-app bidding) that the SDK loads by
// reflection: its SDK class, fullscreen and banner, whose companions' bid(...) AdapterBidRegistry
// looks up. A bid hands a token carrying the price to the requester (the bid.prebid stand-in posts
// it to the bidding server); the ad then loads with the bid. Behaviour is in io.renreria.networks.
package io.renreria.networks.liftoff

import android.app.Activity
import android.content.Context
import io.renreria.networks.StubBannerAd
import io.renreria.networks.StubFullscreenAd
import io.renreria.networks.StubNetworkSdk
import io.renreria.networks.onMain
import io.renreria.sdk.AdFormat
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.RenreriaBidRequester
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

class BIDLiftoffSDK(protocol: BIDNetworkAdapterProtocol, appId: String?, extra: String?) : StubNetworkSdk(protocol, appId, extra) {
    init {
        instance = this
    }

    companion object {
        /** Java system property with the price (CPM) the network bids; [bidPrice] starts from it. */
        const val PRICE_PROPERTY = "renreria.liftoff.price"

        /** The price the network bids; 0 or less makes the bidding server answer no bid. */
        @Volatile var bidPrice: Double = System.getProperty(PRICE_PROPERTY)?.toDoubleOrNull() ?: 3.0

        /** The instance the SDK made last. */
        @Volatile var instance: BIDLiftoffSDK? = null
    }
}

/**
 * Asks [requester] for a bid with a token "net=lif&tag=…&format=…&price=…"; test mode and COPPA
 * come from what the SDK gave [BIDLiftoffSDK]. The SDK passes the ad tag, the network's app id
 * (creds a.uid) and its key (creds a.key) as the 3rd, 4th and 5th arguments of bid(...).
 */
private fun requestBid(requester: RenreriaBidRequester?, adTag: String?, appId: String?, accountId: String?, format: AdFormat?, completion: (RenreriaBid?, Error?) -> Unit) {
    val sdk = BIDLiftoffSDK.instance
    val token = "net=lif&tag=$adTag&format=${format?.slug()}&price=${BIDLiftoffSDK.bidPrice}"
    val onMainCompletion: (RenreriaBid?, Error?) -> Unit = { bid, error -> onMain { completion(bid, error) } }
    requester?.requestBidsWithCompletion(token, adTag, appId, accountId, format, sdk?.testing, sdk?.consent?.COPPA, onMainCompletion)
        ?: onMainCompletion(null, Error("No bid requester"))
}

class BIDLiftoffFullscreen(protocol: BIDFullscreenAdapterProtocol, adTag: String?, rewarded: Boolean) : StubFullscreenAd(protocol, adTag, rewarded) {
    override fun show(activity: Activity?) {
        lastShown = this
        super.show(activity)
    }

    companion object {
        @Volatile var lastShown: BIDLiftoffFullscreen? = null

        fun bid(context: Context?, requester: RenreriaBidRequester?, appId: String?, placementId: String?, extraId: String?, format: AdFormat?, completion: (RenreriaBid?, Error?) -> Unit) =
            requestBid(requester, appId, placementId, extraId, format, completion)
    }
}

class BIDLiftoffBanner(protocol: BIDBannerAdapterProtocol, adTag: String?, format: AdFormat?) : StubBannerAd(protocol, adTag, format) {
    companion object {
        fun bid(context: Context?, requester: RenreriaBidRequester?, appId: String?, placementId: String?, extraId: String?, format: AdFormat?, completion: (RenreriaBid?, Error?) -> Unit) =
            requestBid(requester, appId, placementId, extraId, format, completion)
    }
}
