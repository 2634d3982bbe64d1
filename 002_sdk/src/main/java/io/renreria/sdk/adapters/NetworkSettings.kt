/*
 * Holds one ad network's identity, SDK credentials and five per-format lists of ad tags, each tag
 * carrying an optional eCPM and an IAB flag. An instance is filled in one of two ways: initialize
 * followed by addTag calls, or a JSON payload passed to parseNetwork, which rebuilds every list
 * and reports through a callback. mergeNetwork later folds a second payload into an existing
 * instance. It fills only credentials and tags that are still missing and leaves a list alone once
 * its head tag is set. Names, credentials, tag strings and eCPM values are read through the
 * lenient member readers at the end of the class, which turn missing, null or mistyped values into
 * null instead of throwing.
 */
package io.renreria.sdk.adapters

import io.renreria.sdk.AdFormat
import io.renreria.sdk.BIDLog
import io.renreria.sdk.mediation.Waterfall
import io.renreria.sdk.mediation.optIntLenient
import org.json.JSONException
import org.json.JSONObject

/**
 * Every field starts as null or false, and which fields get set depends on whether initialize,
 * parseNetwork or mergeNetwork ran. Callers must therefore handle a null tag list and, after
 * parseNetwork, an empty one.
 */
class NetworkSettings {

    /**
     * Tag passed to BIDLog.d for every message this class logs.
     */
    val logTag = "NetworkSettings"

    /**
     * Set by initialize and by parseNetwork; mergeNetwork only reads it to build its log messages.
     */
    var networkId: Int? = null
    var networkName: String? = null
    /**
     * Comes from Waterfall.networkSlug in initialize, or from the payload's slug field in
     * parseNetwork.
     */
    var slug: String? = null
    /**
     * SDK identifier: initialize stores its SDKKey argument here, and parseNetwork reads
     * creds.a.uid. mergeNetwork compares this value with the payload's uid before it merges
     * anything.
     */
    var uid: String? = null
    var key: String? = null

    /**
     * One list per ad format. addTag appends to the list matching the format, parseNetwork
     * replaces all five with fresh lists, and mergeNetwork treats element 0 as the list's primary
     * tag.
     */
    var interstitialTags: ArrayList<AdTagParameters>? = null
    var rewardedTags: ArrayList<AdTagParameters>? = null
    var banner320x50Tags: ArrayList<AdTagParameters>? = null
    var banner300x250Tags: ArrayList<AdTagParameters>? = null
    var banner728x90Tags: ArrayList<AdTagParameters>? = null

    /**
     * Set only by initialize; addTag adds nothing until it is true, while parseNetwork neither
     * checks nor sets it.
     */
    var isInitialized: Boolean = false

    /**
     * Marks the instance ready for addTag and looks up slug and name from the network id; the tag
     * lists are left unchanged.
     */
    fun initialize(networkId: Int, SDKKey: String, key: String? = null) {
        isInitialized = true
        this.networkId = networkId
        this.uid = SDKKey
        this.key = key
        slug = Waterfall.networkSlug(networkId)
        networkName = Waterfall.networkName(networkId)
    }

    /**
     * Appends one tag to the list whose format string matches, creating that list on first use.
     * Only the five strings tested below are handled; any other format adds nothing and logs
     * nothing. The tests are separate ifs, so each call compares the format string five times.
     */
    fun addTag(tag: String?, adFormat: AdFormat, ecpm: Double, iab: Boolean) {
        try {
            // Throwing an Error here, and catching only Error, turns an uninitialized instance or
            // a null tag into a debug log instead of a crash; exceptions are not caught by this
            // handler.
            if (!isInitialized || tag == null)
                throw Error("Error set addTag")

            if (adFormat.currentFormat() == "interstitial") {
                if (interstitialTags == null)
                    interstitialTags = ArrayList()

                interstitialTags?.add(AdTagParameters(tag, ecpm, iab))
            }
            if (adFormat.currentFormat() == "rewarded") {
                if (rewardedTags == null)
                    rewardedTags = ArrayList()

                rewardedTags?.add(AdTagParameters(tag, ecpm, iab))
            }
            if (adFormat.currentFormat() == "banner_320x50") {
                if (banner320x50Tags == null)
                    banner320x50Tags = ArrayList()

                banner320x50Tags?.add(AdTagParameters(tag, ecpm, iab))
            }
            if (adFormat.currentFormat() == "banner_300x250") {
                if (banner300x250Tags == null)
                    banner300x250Tags = ArrayList()

                banner300x250Tags?.add(AdTagParameters(tag, ecpm, iab))
            }
            if (adFormat.currentFormat() == "banner_728x90") {
                if (banner728x90Tags == null)
                    banner728x90Tags = ArrayList()

                banner728x90Tags?.add(AdTagParameters(tag, ecpm, iab))
            }
        }
        catch (error: Error) {
            BIDLog.d(logTag, error.message.toString())
        }
    }

    /**
     * Rebuilds this instance from a payload shaped as network with name, slug and creds, where
     * creds holds a (uid, key) plus the format keys i, r, b.320x50, b.300x250 and b.728x90. Each
     * format key may hold one tag object or an array of them. On success the completion receives
     * this instance and a null error, synchronously on the calling thread. On any exception it
     * receives null and an Error, and fields assigned before the failure keep their new values.
     */
    fun parseNetwork(network: JSONObject, networkId: Int, completion: (NetworkSettings?, Error?) -> Unit) {
        try {
            this.networkId = networkId

            // getJSONObject throws JSONException when network is absent or not an object, and the
            // outer catch turns that into an error completion.
            val networkJson = JSONObject(network.toString()).getJSONObject("network")
            networkName = networkJson.readAnyAsString("name")
            slug = networkJson.readAnyAsString("slug")

            val credsJson = networkJson.getJSONObject("creds")
            // The a object must exist under creds or the parse fails, but a missing uid or key
            // inside it just yields null.
            uid = credsJson.getJSONObject("a").readAnyAsString("uid")
            key = credsJson.getJSONObject("a").readAnyAsString("key")

            // Each list is replaced before its key is inspected, so a format absent from the
            // payload ends as an empty list rather than null or its previous contents.
            interstitialTags = ArrayList()

            // The shape is chosen by text. For an absent key opt returns null, the comparison is
            // false, and control goes to the array branch, where optJSONArray also gives null and
            // nothing is added. A present value whose string form has no '[' is read as one tag
            // object, e.g. {"tag":"x","ecpm":{"value":1.5},"iab":1} becomes one entry with tag x,
            // eCPM 1.5 and the IAB flag true.
            if (credsJson.opt("i")?.toString()?.contains("[") == false) {
                val ecpm = credsJson.optJSONObject("i")?.optJSONObject("ecpm")?.let {
                    it.readNumberAsDouble("value")
                }

                // optJSONObject is looked up again for each field, so a value that is not an
                // object yields a null tag, a null eCPM and a false flag.
                val tag = credsJson.optJSONObject("i")?.let {
                    it.readAnyAsString("tag")
                }

                val iabInt = credsJson.optJSONObject("i")?.let {
                    it.optIntLenient("iab")
                }
                // Only an iab read as exactly 1 sets the flag; any other number, or null when the
                // tag is not an object, gives false.
                val iab = iabInt == 1

                interstitialTags?.add(AdTagParameters(tag, ecpm, iab))
            }
            else {
                // Array form: each element becomes one entry, in payload order.
                val tagsArray = credsJson.optJSONArray("i")

                tagsArray?.let {
                    for (i in 0 until it.length()) {
                        val tagJson = tagsArray.optJSONObject(i)

                        val ecpm = tagJson.optJSONObject("ecpm")?.let { value ->
                            value.let { it.readNumberAsDouble("value") }
                        }
                        // A missing tag reads as null, so an element without one still adds an
                        // entry.
                        val tag = tagJson.readAnyAsString("tag")

                        val iabInt = tagJson.optIntLenient("iab")
                        val iab = iabInt == 1

                        interstitialTags?.add(AdTagParameters(tag, ecpm, iab))
                    }
                }
            }

            // Rewarded tags follow the same two shapes as interstitials, read from the r key.
            rewardedTags = ArrayList()

            if (credsJson.opt("r")?.toString()?.contains("[") == false) {
                val ecpm = credsJson.optJSONObject("r")?.optJSONObject("ecpm")?.let {
                    it.readNumberAsDouble("value")
                }

                val tag = credsJson.optJSONObject("r")?.let {
                    it.readAnyAsString("tag")
                }

                val iabInt = credsJson.optJSONObject("r")?.let { it.optIntLenient("iab")}
                val iab = iabInt == 1

                rewardedTags?.add(AdTagParameters(tag, ecpm, iab))
            }
            else {
                val tagsArray = credsJson.optJSONArray("r")

                tagsArray?.let {
                    for (i in 0 until tagsArray.length()) {
                        val tagJson = tagsArray.optJSONObject(i)

                        val ecpm = tagJson.optJSONObject("ecpm")?.let { value ->
                            value.let { it.readNumberAsDouble("value") }
                        }
                        val tag = tagJson.readAnyAsString("tag")

                        val iabInt = tagJson.optIntLenient("iab")
                        val iab = iabInt == 1

                        rewardedTags?.add(AdTagParameters(tag, ecpm, iab))
                    }
                }
            }

            // Same single-or-array parsing, from the b.320x50 key.
            banner320x50Tags = ArrayList()

            if (credsJson.opt("b.320x50")?.toString()?.contains("[") == false) {
                val ecpm = credsJson.optJSONObject("b.320x50")?.optJSONObject("ecpm")?.let {
                    it.readNumberAsDouble("value")
                }

                val tag = credsJson.optJSONObject("b.320x50")?.let {
                    it.readAnyAsString("tag")
                }

                val iabInt = credsJson.optJSONObject("b.320x50")?.let {
                    it.optIntLenient("iab")
                }
                val iab = iabInt == 1

                banner320x50Tags?.add(AdTagParameters(tag, ecpm, iab))
            }
            else {
                val tagsArray = credsJson.optJSONArray("b.320x50")

                tagsArray?.let {
                    for (i in 0 until tagsArray.length()) {
                        val tagJson = tagsArray.optJSONObject(i)

                        val ecpm = tagJson.optJSONObject("ecpm")?.let { value ->
                            value.let { it.readNumberAsDouble("value") }
                        }
                        val tag = tagJson.readAnyAsString("tag")

                        val iabInt = tagJson.optIntLenient("iab")
                        val iab = iabInt == 1

                        banner320x50Tags?.add(AdTagParameters(tag, ecpm, iab))
                    }
                }
            }

            // Same single-or-array parsing, from the b.300x250 key.
            banner300x250Tags = ArrayList()

            if (credsJson.opt("b.300x250")?.toString()?.contains("[") == false) {
                val ecpm = credsJson.optJSONObject("b.300x250")?.optJSONObject("ecpm")?.let {
                    it.readNumberAsDouble("value")
                }

                val tag = credsJson.optJSONObject("b.300x250")?.let {
                    it.readAnyAsString("tag")
                }

                val iabInt = credsJson.optJSONObject("b.300x250")?.let {
                    it.optIntLenient("iab")}
                val iab = iabInt == 1

                banner300x250Tags?.add(AdTagParameters(tag, ecpm, iab))
            }
            else {
                val tagsArray = credsJson.optJSONArray("b.300x250")

                tagsArray?.let {
                    for (i in 0 until tagsArray.length()) {
                        val tagJson = tagsArray.optJSONObject(i)

                        val ecpm = tagJson.optJSONObject("ecpm")?.let { value ->
                            value.let { it.readNumberAsDouble("value") }
                        }
                        val tag = tagJson.readAnyAsString("tag")

                        val iabInt = tagJson.optIntLenient("iab")
                        val iab = iabInt == 1

                        banner300x250Tags?.add(AdTagParameters(tag, ecpm, iab))
                    }
                }
            }

            // Same single-or-array parsing, from the b.728x90 key.
            banner728x90Tags = ArrayList()

            if (credsJson.opt("b.728x90")?.toString()?.contains("[") == false) {
                val ecpm = credsJson.optJSONObject("b.728x90")?.optJSONObject("ecpm")?.let {
                    it.readNumberAsDouble("value")
                }

                val tag = credsJson.optJSONObject("b.728x90")?.let {
                    it.readAnyAsString("tag")
                }

                val iabInt = credsJson.optJSONObject("b.728x90")?.let {  it.optIntLenient("iab") }
                val iab = iabInt == 1

                banner728x90Tags?.add(AdTagParameters(tag, ecpm, iab))
            }
            else {
                val tagsArray = credsJson.optJSONArray("b.728x90")

                tagsArray?.let {
                    for (i in 0 until tagsArray.length()) {
                        val tagJson = tagsArray.optJSONObject(i)

                        val ecpm = tagJson.optJSONObject("ecpm")?.let { value ->
                            value.let { it.readNumberAsDouble("value") }
                        }
                        val tag = tagJson.readAnyAsString("tag")

                        val iabInt = tagJson.optIntLenient("iab")
                        val iab = iabInt == 1

                        banner728x90Tags?.add(AdTagParameters(tag, ecpm, iab))
                    }
                }
            }

            // Reached only when all five formats parsed without an exception.
            completion(this, null)
        }
        catch (e: Exception) {
            // If the exception has no message, the text ends in the word null.
            completion(null, Error("Error create networks - ${e.message}"))
        }
    }

    /**
     * Folds a second payload into this instance in a fixed order: credentials first, then
     * interstitial, rewarded and the three banner sizes. Each stage runs in its own runCatching,
     * so an exception in one stage is logged and later stages still run. The exception is the
     * credential stage, which can end the whole method early. Nothing is returned; each stage's
     * outcome shows only in the debug log.
     */
    fun mergeNetwork(network: JSONObject) {
        // Declared outside the first block so the later stages can read it. It is always set
        // before they run, because a failed parse returns from the method.
        var credsJson: JSONObject? = null

        runCatching {
            val networkJson = JSONObject(network.toString()).getJSONObject("network")
            credsJson = networkJson.getJSONObject("creds")
        }.onFailure {
            BIDLog.d(logTag, "Merge for $networkId is failure")
            // onFailure is inline, so this return exits mergeNetwork, and no stage below runs when
            // network or creds is missing.
            return
        }

        // merge SDK credentials; a different uid stops the whole merge
        runCatching {
            // runCatching is inline, so each bare return here leaves mergeNetwork itself, not just
            // this block. An absent uid, or one that differs from a set current uid, skips every
            // tag merge below. A missing current uid, and then a missing key, are filled from the
            // payload. A missing "a" object throws instead; that is only logged, and tag merging
            // still runs.
            val incomingUid = credsJson!!.getJSONObject("a").readAnyAsString("uid") ?: return
            if (!uid.isNullOrEmpty() && uid != incomingUid) return
            val incomingKey = credsJson!!.getJSONObject("a").readAnyAsString("key")
            // An empty uid counts as unset. When no uid was set, both uid and key are taken from
            // the payload, and a current key is replaced even by null. When the uids matched, only
            // an empty key is filled.
            if (uid.isNullOrEmpty()) {
                uid = incomingUid
                key = incomingKey
            } else if (key.isNullOrEmpty()) {
                key = incomingKey
            }
        }.onSuccess { BIDLog.d(logTag, "SDK for $networkId is merged") }
            .onFailure { BIDLog.d(logTag, "SDK for $networkId merge failure") }

        // merge interstitial tags
        runCatching {
            // If the first tag is already set, skip overriding.
            if (interstitialTags != null && interstitialTags!![0].adTag != null) return@runCatching

            // Reached only when the list is null or its head tag is null. On an empty list, as
            // parseNetwork leaves for a format absent from its payload, the [0] in the guard
            // throws IndexOutOfBoundsException. runCatching logs that as a merge failure, and the
            // format receives nothing here.
            if (credsJson?.opt("i")?.toString()?.contains("[") == false) {
                // ecpm
                val ecpm = credsJson?.optJSONObject("i")?.optJSONObject("ecpm")?.let {
                    it.readNumberAsDouble("value")
                }
                val incomingTag = credsJson?.optJSONObject("i")?.let{
                    it.readAnyAsString("tag")
                }
                val iabInt = credsJson?.optJSONObject("i")?.let {
                    it.optIntLenient("iab")
                }

                val isIAB = iabInt == 1
                // With a list present, only the head's tag is filled and the payload's eCPM and
                // iab are dropped. Because the guard already ensured the head tag is null, the run
                // branch always executes.
                if (interstitialTags != null) {
                    // If existing head is null, set tag only.
                    interstitialTags!![0].adTag?.let {

                    } ?: run { interstitialTags!![0].adTag = incomingTag}
                } else {
                    // With no list yet, a one-entry list is built from the payload.
                    interstitialTags = ArrayList<AdTagParameters>().also { it.add(AdTagParameters(incomingTag, ecpm, isIAB)) }
                }
            } else {
                // Array entries are appended after any existing ones, including a head whose tag
                // is null. When the list is null, the ?.add below does nothing and every entry is
                // discarded.
                val tagsArray = credsJson?.optJSONArray("i")

                tagsArray?.let { array ->
                    for (i in 0 until array.length()) {
                        val tagJson = array.optJSONObject(i)

                        val ecpm = tagJson.optJSONObject("ecpm")?.let { value ->
                            value.let { it.readNumberAsDouble("value") }
                        }
                        val incomingTag = tagJson.readAnyAsString("tag")

                        // Here iab is read with the class's readInteger, so a missing iab gives
                        // null and therefore false.
                        val iabInt = tagJson.readInteger("iab")
                        val isIAB = iabInt == 1

                        interstitialTags?.add(AdTagParameters(incomingTag, ecpm, isIAB))
                    }
                }
            }
        }.onSuccess { BIDLog.d(logTag, "Interstitial for $networkId is merged") }
            .onFailure { BIDLog.d(logTag, "Interstitial for $networkId merge failure") }

        // merge rewarded tags
        runCatching {
            // Same guard, single-object and array rules as the interstitial stage, applied to the
            // r key.
            if (rewardedTags != null && rewardedTags!![0].adTag != null) return@runCatching

            if (credsJson?.opt("r")?.toString()?.contains("[") == false) {
                val ecpm = credsJson?.optJSONObject("r")?.optJSONObject("ecpm")?.let {
                    it.readNumberAsDouble("value")
                }
                val incomingTag = credsJson?.optJSONObject("r")?.let {
                    it.readAnyAsString("tag")
                }
                val iabInt = credsJson?.optJSONObject("r")?.let {
                    it.optIntLenient("iab")
                }

                val isIAB = iabInt == 1

                if (rewardedTags != null) {
                    // If existing head is null, set tag only.
                    rewardedTags!![0].adTag?.let {

                    } ?: run { rewardedTags!![0].adTag = incomingTag}
                } else {
                    rewardedTags = ArrayList<AdTagParameters>().also { it.add(AdTagParameters(incomingTag, ecpm, isIAB)) }
                }
            } else {
                val tagsArray = credsJson?.optJSONArray("r")

                tagsArray?.let { array ->
                    for (i in 0 until array.length()) {
                        val tagJson = array.optJSONObject(i)

                        val ecpm = tagJson.optJSONObject("ecpm")?.let { value ->
                            value.let { it.readNumberAsDouble("value") }
                        }
                        val incomingTag = tagJson.readAnyAsString("tag")

                        val iabInt = tagJson.optIntLenient("iab")
                        val isIAB = iabInt == 1

                        // As with interstitials, entries are appended only when a rewarded list
                        // already exists.
                        rewardedTags?.add(AdTagParameters(incomingTag, ecpm, isIAB))
                    }
                }
            }
        }.onSuccess { BIDLog.d(logTag, "Reward for $networkId is merged") }
            .onFailure { BIDLog.d(logTag, "Reward for $networkId merge failure") }

        // merge banner 320x50 tags
        runCatching {
            // Same merge rules, applied to the b.320x50 key.
            if (banner320x50Tags != null && banner320x50Tags!![0].adTag != null) return@runCatching

            if (credsJson?.opt("b.320x50")?.toString()?.contains("[") == false) {
                val ecpm = credsJson?.optJSONObject("b.320x50")?.optJSONObject("ecpm")?.let {
                    it.readNumberAsDouble("value")
                }
                val incomingTag = credsJson?.optJSONObject("b.320x50")?.let {
                    it.readAnyAsString("tag")
                }
                val iabInt = credsJson?.optJSONObject("b.320x50")?.let {
                    it.optIntLenient("iab")
                }

                val isIAB = iabInt == 1

                if (banner320x50Tags != null) {
                    // If existing head is null, set tag only.
                    banner320x50Tags!![0].adTag?.let {

                    } ?: run { banner320x50Tags!![0].adTag = incomingTag}
                } else {
                    banner320x50Tags = ArrayList<AdTagParameters>().also { it.add(AdTagParameters(incomingTag, ecpm, isIAB)) }
                }
            } else {
                val tagsArray = credsJson?.optJSONArray("b.320x50")

                tagsArray?.let { array ->
                    for (i in 0 until array.length()) {
                        val tagJson = array.optJSONObject(i)

                        val ecpm = tagJson.optJSONObject("ecpm")?.let { value ->
                            value.let { it.readNumberAsDouble("value") }
                        }
                        val incomingTag = tagJson.readAnyAsString("tag")

                        val iabInt = tagJson.optIntLenient("iab")
                        val isIAB = iabInt == 1

                        banner320x50Tags?.add(AdTagParameters(incomingTag, ecpm, isIAB))
                    }
                }
            }
        }.onSuccess { BIDLog.d(logTag, "Banner320x50 for $networkId is merged") }
            .onFailure { BIDLog.d(logTag, "Banner320x50 for $networkId merge failure") }

        // merge banner 300x250 tags
        runCatching {
            // Same merge rules, applied to the b.300x250 key.
            if (banner300x250Tags != null && banner300x250Tags!![0].adTag != null) return@runCatching

            if (credsJson?.opt("b.300x250")?.toString()?.contains("[") == false) {
                val ecpm = credsJson?.optJSONObject("b.300x250")?.optJSONObject("ecpm")?.let {
                    it.readNumberAsDouble("value")
                }
                val incomingTag = credsJson?.optJSONObject("b.300x250")?.let {
                    it.readAnyAsString("tag")
                }
                val iabInt = credsJson?.optJSONObject("b.300x250")?.let {
                    it.optIntLenient("iab")
                }
                val isIAB = iabInt == 1

                if (banner300x250Tags != null) {
                    banner300x250Tags!![0].adTag?.let {

                    } ?: run { banner300x250Tags!![0].adTag = incomingTag}
                } else {
                    banner300x250Tags = ArrayList<AdTagParameters>().also { it.add(AdTagParameters(incomingTag, ecpm, isIAB)) }
                }
            } else {
                val tagsArray = credsJson?.optJSONArray("b.300x250")

                tagsArray?.let { array ->
                    for (i in 0 until array.length()) {
                        val tagJson = array.optJSONObject(i)

                        val ecpm = tagJson.optJSONObject("ecpm")?.let { value ->
                            value.let { it.readNumberAsDouble("value") }
                        }
                        val incomingTag = tagJson.readAnyAsString("tag")

                        val iabInt = tagJson.optIntLenient("iab")
                        val isIAB = iabInt == 1

                        banner300x250Tags?.add(AdTagParameters(incomingTag, ecpm, isIAB))
                    }
                }
            }
        }.onSuccess { BIDLog.d(logTag, "Banner300x250 for $networkId is merged") }
            .onFailure { BIDLog.d(logTag, "Banner300x250 for $networkId merge failure") }

        // merge banner 728x90 tags
        runCatching {
            // Same merge rules, applied to the b.728x90 key; this is the last stage, and its
            // outcome is logged like the others.
            if (banner728x90Tags != null && banner728x90Tags!![0].adTag != null) return@runCatching

            if (credsJson?.opt("b.728x90")?.toString()?.contains("[") == false) {
                val ecpm = credsJson?.optJSONObject("b.728x90")?.optJSONObject("ecpm")?.let {
                    it.readNumberAsDouble("value")
                }
                val incomingTag = credsJson?.optJSONObject("b.728x90")?.let {
                    it.readAnyAsString("tag")
                }
                val iabInt = credsJson?.optJSONObject("b.728x90")?.let {
                    it.optIntLenient("iab")
                }

                val isIAB = iabInt == 1
                if (banner728x90Tags != null) {
                    banner728x90Tags!![0].adTag?.let {

                    } ?: run { banner728x90Tags!![0].adTag = incomingTag}
                } else {
                    banner728x90Tags = ArrayList<AdTagParameters>().also { it.add(AdTagParameters(incomingTag, ecpm, isIAB)) }
                }
            } else {
                val tagsArray = credsJson?.optJSONArray("b.728x90")

                tagsArray?.let { array ->
                    for (i in 0 until array.length()) {
                        val tagJson = array.optJSONObject(i)

                        val ecpm = tagJson.optJSONObject("ecpm")?.let { value ->
                            value.let { it.readNumberAsDouble("value") }
                        }
                        val incomingTag = tagJson.readAnyAsString("tag")

                        val iabInt = tagJson.optIntLenient("iab")
                        val isIAB = iabInt == 1

                        banner728x90Tags?.add(AdTagParameters(incomingTag, ecpm, isIAB))
                    }
                }
            }
        }.onSuccess { BIDLog.d(logTag, "Banner728x90 for $networkId is merged") }
            .onFailure { BIDLog.d(logTag, "Banner728x90 for $networkId merge failure") }
    }

// ----- lenient JSON readers -----

    fun JSONObject.readAnyAsString(key: String): String? {
        // isNull is true for both a missing key and JSON null, so either gives null before any
        // read is tried. After that it tries a string read, then an integer read, then a double
        // read, returning the first one that succeeds. For example, {"uid": 42} yields "42"
        // whichever of the first two reads accepts it.
        if (isNull(key)) return null
        return readString(key)
            ?: readInteger(key)?.toString()
            ?: readDouble(key)?.toString()
    }

    fun JSONObject.readNumberAsDouble(key: String): Double? {
        if (isNull(key)) return null
        return readDouble(key)
            ?: readString(key)?.let {
                try { it.toDouble() } catch (_: NumberFormatException) { null }
            }
    }

    /**
     * Each of these three readers wraps one org.json getter and maps its JSONException, thrown for
     * a missing key or an unconvertible value, to null. They are member extensions, so they can be
     * called only with a NetworkSettings in scope, as in the methods above.
     */
    fun JSONObject.readString(key: String): String? =
        try { getString(key) } catch (_: JSONException) { null }

    fun JSONObject.readInteger(key: String): Int? =
        try { getInt(key) } catch (_: JSONException) { null }

    /**
     * Returning Double? lets a failed read be told apart from a stored 0.0.
     */
    fun JSONObject.readDouble(key: String): Double? =
        try { getDouble(key) } catch (_: JSONException) { null }
}
