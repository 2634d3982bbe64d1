/*
 * Keeps a process-wide list of bid functions per ad network uid, built by reflection on adapter
 * classes that may or may not be present at runtime. registerAdapter maps a known uid to three
 * adapter class names, asks loadBidMethod to turn each into a callable function, and appends the
 * result as a BiddingMethodForBid. loadBidMethod finds the class, reads its static Companion
 * instance, looks for a matching seven-parameter bid method, and wraps it in a lambda. findByUid
 * returns nothing until registerAdapter has added an entry for that uid.
 */
package io.renreria.sdk

import android.content.Context
import io.renreria.sdk.bid.RenreriaBid
import io.renreria.sdk.bid.RenreriaBidRequester
import io.renreria.sdk.mediation.Waterfall
import java.lang.reflect.InvocationTargetException
import kotlin.jvm.functions.Function2

object AdapterBidRegistry {
    private val TAG = "NetworkSdkFactory"

    /**
     * Null until the first successful registration. Duplicates are not checked, so registering one
     * uid twice adds two entries and findByUid returns the earlier one.
     */
    private var bidMethods: ArrayList<BiddingMethodForBid>? = null

    /**
     * Linear scan for the first entry with this uid; null when nothing is registered or the uid
     * has no entry.
     */
    fun findByUid(uid: Int): BiddingMethodForBid? {
        bidMethods?.forEach {
            if (it.uid ==uid) {
                return it
            }
        }
        return null
    }

    /**
     * Null and unmatched uids return without effect. A matched uid is still added when its class
     * lookups fail, with null functions in those format slots.
     */
    fun registerAdapter(uid: Int?){
        if (uid ==   null){
            return
        }
        val  bidCall: BiddingMethodForBid? = when (uid) {
            // One fullscreen class serves both formats here, so uid 4 yields an entry whose
            // interstitial and rewarded fields hold the same function object.
            4 ->{ val fullscreenBidMethod = loadBidMethod("io.renreria.networks.liftoff.BIDLiftoffFullscreen", uid)
                BiddingMethodForBid(
                uid = uid,
                fullscreenBidMethod,
                fullscreenBidMethod,
                loadBidMethod("io.renreria.networks.liftoff.BIDLiftoffBanner", uid),
                )
            }
            13 -> BiddingMethodForBid(
                uid = uid,
                loadBidMethod("io.renreria.networks.bigoads.BIDBigoAdsInterstitial", uid),
                loadBidMethod("io.renreria.networks.bigoads.BIDBigoAdsRewarded", uid),
                loadBidMethod("io.renreria.networks.bigoads.BIDBigoAdsBanner", uid),
            )
            15 -> BiddingMethodForBid(
                uid = uid,
                loadBidMethod("io.renreria.networks.mintegral.BIDMintegralInterstitial", uid),
                loadBidMethod("io.renreria.networks.mintegral.BIDMintegralRewarded", uid),
                loadBidMethod("io.renreria.networks.mintegral.BIDMintegralBanner", uid),
            )
            else -> null
        }
        if (bidCall == null){
            return
        }
        // The list is created lazily, on the first entry that is actually added.
        if (bidMethods == null){
            bidMethods = ArrayList()
        }
        bidMethods?.add(bidCall)
    }

    /**
     * Returns a function shaped like the BiddingMethodForBid slots, or null when the class, its
     * Companion or a matching bid method is missing, or when reflection throws.
     */
    private fun loadBidMethod(
        className: String, uid: Int
    ): ((Context?, RenreriaBidRequester?, String?, String?, String?, AdFormat?, (RenreriaBid?, Error?) -> Unit) -> Unit)? {
        try {
            val clazz = Class.forName(className)

            // Получаем поле Companion через рефлексию
            val companionField = clazz.declaredFields.find { it.name == "Companion" }
            // Lets get read the field even when reflection would otherwise deny access to it.
            companionField?.isAccessible = true

            // Получаем объект Companion с помощью рефлексии
            val companionObject = companionField?.get(null)

            // get(null) reads the field as a static, so a class with no Companion field ends up
            // here and returns null.
            if (companionObject == null) {
                BIDLog.d(TAG, "Companion object not found in class " + className)
                return null
            }

            // Ищем метод bid в классе Companion
            val bidMethod = companionObject.javaClass.methods.firstOrNull {
                // The first six parameter types must match exactly; the seventh only has to be a
                // Function2 type, which is how a two-argument Kotlin callback such as the
                // completion appears on the JVM.
                it.name == "bid" &&
                        it.parameterTypes.size == 7 &&
                        it.parameterTypes[0] == Context::class.java &&
                        it.parameterTypes[1] == RenreriaBidRequester::class.java &&
                        it.parameterTypes[2] == String::class.java &&
                        it.parameterTypes[3] == String::class.java &&
                        it.parameterTypes[4] == String::class.java &&
                        it.parameterTypes[5] == AdFormat::class.java &&
                        Function2::class.java.isAssignableFrom(it.parameterTypes[6])
            }

            if (bidMethod != null) {
                // The lambda captures the Companion instance and Method, so later calls skip the
                // lookup. If invoke throws, the error is logged and swallowed, and this wrapper
                // does not call completion itself.
                return { context, requester, appId, placementId, extraId, format, completion ->

                    try {
                        // Вызовем метод через рефлексию на объекте Companion
                        bidMethod.invoke(companionObject, context, requester, appId, placementId, extraId, format, completion)
                    } catch (e: Exception) {
                        BIDLog.e(TAG, "Error invoking method: ${e.message}. Try update ${Waterfall.networkName(uid)} adapter to latest version")
                        e.printStackTrace()
                    }
                }
            } else {
                BIDLog.d(TAG, "Static method Bid not found in class " + className + ".Try update " + Waterfall.networkName(uid) + " adapter to latest version")
            }
        } catch (e: ClassNotFoundException) {
            BIDLog.d(TAG, "Adapter class for bid $className not found")
            return null
        } catch (e: InvocationTargetException) {
            BIDLog.d(TAG, "InvocationTargetException in class " + className + ": " + e.targetException.message + ". Try update " + Waterfall.networkName(uid) + " adapter to latest version")
            e.targetException.printStackTrace()
        } catch (e: Exception) {
            BIDLog.d(TAG, "${e.message} Try update ${Waterfall.networkName(uid)} adapter to latest version}")
            e.printStackTrace()
        }
        return null
    }

}
