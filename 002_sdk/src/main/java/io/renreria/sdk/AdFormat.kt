/*
 * Wraps an ad format string and maps it to a display name, a short slug and a full-screen or
 * banner category, with shared instances in the companion for each of the five known formats. The
 * boolean fields and typeAds are computed once from the constructor argument, while name, slug and
 * the is-methods read format each time they are called. So reassigning format changes only what
 * the methods report.
 */
package io.renreria.sdk

class AdFormat(format: String) : AdFormatProtocol {
    var format: String

    init {
        this.format = format
    }

    /**
     * Set once at construction; unlike isInterstitial(), this field keeps its value if format is
     * later reassigned.
     */
    @JvmField
    var isInterstitial = format == "interstitial"

    @JvmField
    var isRewarded = format == "rewarded"

    @JvmField
    var isBanner_320x50 = format == "banner_320x50"

    @JvmField
    var isBanner_300x250 = format == "banner_300x250"

    @JvmField
    var isBanner_728x90 = format == "banner_728x90"

    // Fixed at construction from the initial format
    internal val typeAds: String = when (format) {
        "interstitial", "rewarded" -> "full_screen_ads"
        "banner_320x50", "banner_728x90", "banner_300x250" -> "banner_ads"
        else -> "unknown"
    }

    /**
     * Unknown strings fall through to the else branch, so AdFormat("video") reports UNIDENTIFIED
     * here, slug "_" and typeAds "unknown".
     */
    override fun name(): String {
        return when (currentFormat()) {
            "interstitial" -> "INTERSTITIAL"
            "rewarded" -> "REWARD"
            "banner_320x50" -> "BANNER"
            "banner_300x250" -> "MREC"
            "banner_728x90" -> "LEADERBOARD"
            else -> "UNIDENTIFIED"
        }
    }

    override fun slug() : String {
        return when (currentFormat()) {
            "interstitial" -> "i"
            "rewarded" -> "r"
            "banner_320x50" -> "b.320x50"
            "banner_300x250" -> "b.300x250"
            "banner_728x90" -> "b.728x90"
            else -> "_"
        }
    }

    override fun isInterstitial(): Boolean {
        return format == "interstitial"
    }

    override fun isRewarded(): Boolean {
        return format == "rewarded"
    }

    override fun isBanner_320x50(): Boolean {
        return format == "banner_320x50"
    }

    override fun isBanner_300x250(): Boolean {
        return format == "banner_300x250"
    }

    override fun isBanner_728x90(): Boolean {
        return format == "banner_728x90"
    }

    override fun currentFormat(): String {
        return format
    }

    /**
     * AdFormat does not override equals, so == comparisons elsewhere match only these shared
     * instances; the three banner ones are var and can be replaced.
     */
    companion object {
        @JvmField
        val interstitial = AdFormat("interstitial")

        @JvmField
        val rewarded = AdFormat("rewarded")

        @JvmField
        var banner_320x50 = AdFormat("banner_320x50")

        @JvmField
        var banner_300x250 = AdFormat("banner_300x250")

        @JvmField
        var banner_728x90 = AdFormat("banner_728x90")
    }
}
