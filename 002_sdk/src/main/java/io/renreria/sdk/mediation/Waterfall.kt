/*
 * Builds and keeps a price-ordered list of ads for one ad format and optional placement, taken
 * from the adapters of a NetworkMediator. On construction it registers as a mediator listener and
 * builds the list at once. Each later mediator event rebuilds the list from scratch, wrapping each
 * matching ad tag in a full-screen or banner showable. The list is identified by a uid made of
 * dot-joined network slugs, and weakly held listeners are told only when that uid changes.
 * Companion helpers convert between network ids, slugs and names and reorder ads by price.
 */
package io.renreria.sdk.mediation

import android.os.Build
import io.renreria.sdk.AdFormat
import io.renreria.sdk.BIDLog
import io.renreria.sdk.adapters.NetworkAdapter
import io.renreria.sdk.adapters.SmartAdapter
import io.renreria.sdk.adapters.SmartBannerAdapter
import io.renreria.sdk.bid.BiddingModel
import java.lang.ref.WeakReference

class Waterfall(val format: AdFormat, mediator: NetworkMediator, val placement: String?) : AdapterListener {

    val label = "${format.name()} Waterfall"
    /**
     * Weak references mean that registering here does not keep a listener alive; cleared entries
     * are pruned after each notification.
     */
    private val listeners = ArrayList<WeakReference<AdapterStateListener>>()
    var showables = ArrayList<MediationAd>()
    /**
     * Dot-joined slugs of the current showables, highest price first. It starts empty, so a
     * rebuild that finds no ads never counts as a change.
     */
    var uid: String = ""
        private set

    fun describe(): String {
        val placementStr = if (placement.isNullOrEmpty()) "" else ":${placement}"
        return "${format.name()}${placementStr} WF${uid}]"
    }

    /**
     * Runs after the property initializers above, so listeners, showables and uid already exist
     * when onAdEvent first runs. Moving this block above them would let onAdEvent touch
     * uninitialized fields.
     */
    init {
        mediator.addListener(this)
        onAdEvent(mediator)
    }

    override fun onAdEvent(mediator: NetworkMediator) {
        showables.clear()
        mediator.adapters.forEach { adNetwork ->
            try {
                // The format's typeAds string picks the tag source, and any other value adds
                // nothing for this adapter. A tag is used only when its format matches this one,
                // its bidding flag is non-null and the adapter has a network id.
                when (format.typeAds) {
                    "full_screen_ads" -> adNetwork.getRewardedAndInterstitialAdTags()?.forEach { tagParams ->
                        if ((tagParams.format?.currentFormat() == format.currentFormat()) && tagParams.inAppBidding != null && adNetwork.networkId != null) {
                            createFullScreenShowable(adNetwork, tagParams.adTag, adNetwork.appId, adNetwork.networkId!!, adNetwork.appKey, tagParams.ecpm, adNetwork.placementId, adNetwork.networkKey, tagParams.inAppBidding!!)?.let { showables.add(it) }
                        }
                    }

                    "banner_ads" -> adNetwork.getBannerAdTags()?.forEach { tagParams ->
                        if ((tagParams.format?.currentFormat() == format.currentFormat()) && tagParams.inAppBidding != null && adNetwork.networkId != null) {
                            createBannerShowable(adNetwork, tagParams.adTag, adNetwork.appId, adNetwork.networkId!!, adNetwork.appKey, tagParams.ecpm, adNetwork.placementId, adNetwork.networkKey, tagParams.inAppBidding!!)?.let { showables.add(it) }
                        }
                    }
                }
            } catch (e: Exception) {
                BIDLog.d(label, "Failed to add SmartAdapter(${adNetwork.appKey}) to waterfall. ${e.message}")
            }
        }
        // The comparator sorts ascending by price, and the reverse makes the order descending. For
        // example, prices 1.0, 3.0, 2.0 sort to 1.0, 2.0, 3.0 and end as 3.0, 2.0, 1.0.
        if (showables.size > 1) {
            showables.sortWith(ShowablePriorityComparator())
        }
        showables.reverse()
        val newUid = joinSlugs(showables.toTypedArray())
        // Listeners hear about a rebuild only when the slug sequence differs, so a new price order
        // that keeps the same slug order is not reported.
        if (uid != newUid) {
            BIDLog.d(describe(), "wf CHANGED. new uid: [${newUid}]")
            uid = newUid
            listeners.forEach {
                it.get()?.onStateChange(this)
            }
            // drop listeners that have been garbage collected
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                listeners.removeIf { it.get() == null }
            } else {
                val iterator = listeners.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().get() == null) {
                        iterator.remove()
                    }
                }
            }
        } else {
            BIDLog.d(describe(), "wf NOT chaged")
        }
    }

    /**
     * Wraps one full-screen tag in a SmartAdapter and passes the rewarded flag from the format.
     * The callback starts the network's initialization, then registers the completion handler with
     * addInitCallback. Any exception is logged and yields null, so the tag is skipped.
     */
    fun createFullScreenShowable(network: NetworkAdapter, adTag: String?, appId: String?, networkId: Int, appKey: String?, ecpm: Double?, placementId: String?, networkKey: String?, isInAppBidding: Boolean): SmartAdapter? {
        return try {
            SmartAdapter.create(
                networkId,
                format.isRewarded,
                appId,
                adTag,
                { complete -> network.initialize(); network.addInitCallback(complete) },
                appKey,
                ecpm, placementId, networkKey, isInAppBidding
            )
        } catch (e: Exception) {
            BIDLog.d(label, e.message.toString())
            null
        }
    }

    /**
     * This is the banner counterpart of the full-screen method. It passes the whole format to
     * getOrCreate instead of a rewarded flag.
     */
    fun createBannerShowable(network: NetworkAdapter, adTag: String?, appId: String?, networkId: Int, appKey: String?, ecpm: Double?, placementId: String?, networkKey: String?, isInAppBidding: Boolean): SmartBannerAdapter? {
        return try {
            SmartBannerAdapter.getOrCreate(
                networkId,
                format,
                appId,
                adTag,
                { complete -> network.initialize(); network.addInitCallback(complete) },
                appKey,
                ecpm, placementId, networkKey, isInAppBidding
            )
        } catch (e: Exception) {
            BIDLog.d(label, e.message.toString())
            null
        }
    }

    fun addListener(listener: AdapterStateListener) {
        listeners.add(WeakReference(listener))
    }

    /**
     * Removes every entry whose referent equals the listener, so a listener added twice is removed
     * completely.
     */
    fun removeListener(listener: AdapterStateListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            listeners.removeIf { it.get() == listener }
        } else {
            val iterator = listeners.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().get() == listener) {
                    iterator.remove()
                }
            }
        }
    }

    private class ShowablePriorityComparator : Comparator<MediationAd> {
        /**
         * compareValues ranks a null price below any number, so after the reversal in onAdEvent,
         * ads without a price come last.
         */
        override fun compare(o1: MediationAd, o2: MediationAd) = compareValues(o1.price, o2.price)
    }

    companion object {
        /**
         * Produces an empty string for no ads; slugs "a", "b" and "c" give "a.b.c".
         */
        fun joinSlugs(showables: Array<MediationAd>): String {
            var slug = ""
            showables.forEach { ad ->
                slug += if (slug.isEmpty()) ad.slug() else ".${ad.slug()}"
            }
            return slug
        }

        /**
         * Ids not listed fall back to their decimal text, so 99 becomes "99".
         */
        fun networkSlug(networkId: Int) = when (networkId) {
            1 -> "apl"
            3 -> "unt"
            7 -> "adm"
            6 -> "chb"
            10 -> "fcb"
            2 -> "max"
            8 -> "sta"
            4 -> "lif"
            11 -> "myt"
            9 -> "dgt"
            12 -> "yan"
            15 -> "min"
            16 -> "inm"
            13 -> "big"
            14 -> "irn"
            else -> "$networkId"
        }

        /**
         * Ids not listed give "adNetwork" followed by the id, so 99 becomes "adNetwork 99".
         */
        fun networkName(networkId: Int) = when (networkId) {
            1 -> "applovin"
            3 -> "unity"
            7 -> "admob"
            6 -> "chartboost"
            10 -> "facebook"
            2 -> "max"
            8 -> "startio"
            4 -> "liftoff"
            11 -> "myTarget"
            9 -> "digitalTurbine"
            12 -> "yandex"
            15 -> "mintegral"
            16 -> "inMobi"
            13 -> "bigoAds"
            14 -> "ironSource"
            else -> "adNetwork $networkId"
        }

        /**
         * Keeps the input order and drops ads whose network id is 0.
         */
        fun collectNetworkIds(showables: Array<MediationAd>): Array<Int> {
            return showables.mapNotNull { adNetwork -> if (adNetwork.networkId() != 0) adNetwork.networkId() else null }.toTypedArray()
        }

        /**
         * Reverses the slug mapping piece by piece: "apl.max" gives [1, 2]. An empty uid splits
         * into one empty piece, which gives [7].
         */
        fun parseUid(uid: String): List<Int> {
            return uid.split(".").map {
                when (it) {
                    "apl" -> 1
                    "max" -> 2
                    "unt" -> 3
                    "lif" -> 4
                    "adk" -> 5
                    "chb" -> 6
                    "adm" -> 7
                    "sta" -> 8
                    "dgt" -> 9
                    "fcb" -> 10
                    "myt" -> 11
                    "yan" -> 12
                    "big" -> 13
                    "irn" -> 14
                    "min" -> 15
                    "inm" -> 16
                    // unrecognized slugs fall back to network 7
                    else -> 7
                }
            }.toList()
        }

        /**
         * Returns a new list and leaves wf unchanged. The sort keeps the input order for equal
         * prices, so the reversal puts tied ads in reverse input order.
         */
        fun sortByPrice(wf: ArrayList<MediationAd>): List<MediationAd> {
            return wf.map {
                // In-app bidding ads rank by their bid price, or 0.0 with no bid. Other ads rank
                // by price. The result is in descending order.
                if (it.inAppBiddingFlag == true) BiddingModel(it, null, it.bid?.price ?: 0.0) else BiddingModel(it, null, it.price)
            }.sortedWith(PriceComparator()).reversed().map { it.ad }
        }

        private class PriceComparator : Comparator<BiddingModel> {
            /**
             * A null price ranks below any number, as in ShowablePriorityComparator.
             */
            override fun compare(o1: BiddingModel, o2: BiddingModel): Int {
                return compareValues(o1.price, o2.price)
            }
        }
    }
}
