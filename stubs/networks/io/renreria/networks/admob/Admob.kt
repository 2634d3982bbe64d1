// Stand-in for the admob network adapter (network id 7, plain waterfall) that the SDK loads by
// reflection: its SDK class, interstitial, rewarded and banner. Behaviour is in io.renreria.networks.
package io.renreria.networks.admob

import android.app.Activity
import android.view.View
import io.renreria.networks.StubBannerAd
import io.renreria.networks.StubFullscreenAd
import io.renreria.networks.StubNetworkSdk
import io.renreria.sdk.AdFormat
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol
import java.lang.ref.WeakReference

class BIDAdmobSDK(protocol: BIDNetworkAdapterProtocol, appId: String?, extra: String?) : StubNetworkSdk(protocol, appId, extra) {
    init {
        instance = this
    }

    companion object {
        /** The instance the SDK made last. */
        @Volatile var instance: BIDAdmobSDK? = null
    }
}

class BIDAdmobInterstitial(protocol: BIDFullscreenAdapterProtocol, adTag: String?) : StubFullscreenAd(protocol, adTag, false) {
    override fun show(activity: Activity?) {
        lastShown = this
        super.show(activity)
    }

    companion object {
        @Volatile var lastShown: BIDAdmobInterstitial? = null
    }
}

class BIDAdmobRewarded(protocol: BIDFullscreenAdapterProtocol, adTag: String?, rewarded: Boolean) : StubFullscreenAd(protocol, adTag, rewarded) {
    override fun show(activity: Activity?) {
        lastShown = this
        super.show(activity)
    }

    companion object {
        @Volatile var lastShown: BIDAdmobRewarded? = null
    }
}

class BIDAdmobBanner(protocol: BIDBannerAdapterProtocol, adTag: String?, format: AdFormat?) : StubBannerAd(protocol, adTag, format) {
    override fun showOnView(view: WeakReference<View>, density: Float): Boolean {
        lastShown = this
        return super.showOnView(view, density)
    }

    companion object {
        @Volatile var lastShown: BIDAdmobBanner? = null
    }
}
