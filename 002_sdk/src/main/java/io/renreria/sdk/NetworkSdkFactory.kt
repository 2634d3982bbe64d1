/*
 * Chooses a per-network factory from a numeric id and builds ad adapters for it by reflection, so
 * the adapter classes are named only as strings. createFactory picks the subclass. Each subclass
 * overrides the create methods to pass a class name and a label to one of the load helpers here.
 * These helpers request a public constructor with a fixed parameter list, call it and cast the
 * result to the delegate protocol. Each reflective failure a helper catches is printed, logged at
 * debug level and turned into null, and the base create methods also return null.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol
import java.lang.reflect.InvocationTargetException

/**
 * Open base holding no state beyond name. It provides null defaults for each create method and the
 * shared reflective load helpers that subclasses call.
 */
open class NetworkSdkFactory {
	/**
	 * Log tag for every helper. As a final val it stays this text in every subclass, so log lines
	 * tell networks apart only by the sdkName argument.
	 */
	val name: String = "NetworkSdkFactory"

	companion object {
		// Maps a network id to its factory; unknown ids give null
		fun createFactory(networkId: Int) : NetworkSdkFactory?{
	        // Ids 1 to 16 are covered except 5. For example, id 5, id 0 or any negative id falls
	        // through the when to the null return.
	        when (networkId) {
				7 -> return AdmobNetworkSdkFactory()
				1 -> return ApplovinNetworkSdkFactory()
				8 -> return StartIoNetworkSdkFactory()
				11 -> return MyTargetNetworkSdkFactory()
				3 -> return UnityAdapterFactory()
				2 -> return ApplovinMaxNetworkSdkFactory()
				4 -> return LiftOffNetworkAdapter()
				6 -> return ChartboostNetworkProvider()
				9 -> return DigitalTurbineNetworkProvider()
				10 -> return FacebookNetworkAdapter()
				12 -> return YandexAdapterFactory()
				13 -> return BigoAdsNetworkProvider()
				14 -> return IronSourceNetworkAdapter()
				15 -> return MintegralAdapterFactory()
				16 -> return InMobiNetworkAdapter()
	        }

			return null			
		}
	}

	/**
	 * Default for a factory that does not override it. To a caller, this null looks the same as a
	 * failed reflective load.
	 */
	open fun createNetworkAdapter(protocol: BIDNetworkAdapterProtocol?, appId: String?, appKey: String?, extra: String?): BIDNetworkAdapterDelegateProtocol? {
        return null
    }

	/**
	 * Because placementId has no default, a call can leave out protocol only if placementId is
	 * passed by name.
	 */
	open fun createInterstitialAdapter(protocol: BIDFullscreenAdapterProtocol? = null, placementId: String?): BIDFullscreenAdapterDelegateProtocol? {
        return null
    }

	open fun createRewardedAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?): BIDFullscreenAdapterDelegateProtocol? {
        return null
    }

	/**
	 * Routes by isRewarded to the rewarded or interstitial create method, and bidPrice is not used
	 * on this path. A subclass that needs the price overrides this method and calls
	 * loadFullscreenAdapter.
	 */
	open fun createFullscreenAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?, isRewarded: Boolean, bidPrice: Double?): BIDFullscreenAdapterDelegateProtocol? {
		if(isRewarded) {
			return createRewardedAdapter(protocol, placementId)
		} else return createInterstitialAdapter(protocol, placementId)
    }

	/**
	 * Null default for a factory with no banner class. Subclasses override it to call
	 * loadBannerAdapter.
	 */
	open fun createBannerAdapter(protocol: BIDBannerAdapterProtocol?, placementId: String?, format: AdFormat, bidPrice: Double?): BIDBannerAdapterDelegateProtocol? {
		return null
    }

    // Instantiates the adapter class by name; adapters without an app key take (protocol, appId, extra)
    fun loadNetworkAdapter(protocol: BIDNetworkAdapterProtocol?, appId: String?, appKey: String? = null, extra: String? = null, cl: String, sdkName: String): BIDNetworkAdapterDelegateProtocol? {
		// cl must be a fully qualified class name. Class.forName throws ClassNotFoundException
		// when the class is absent, and the first catch maps that to null.
		try {
            val adapterClass = Class.forName(cl)
			// Only a null check on appKey picks the branch. Every subclass shown passes appKey
			// null, so each SDK class loaded here needs the three-String-style constructor.
			if(appKey == null) {
				// getConstructor finds only public constructors whose parameter types match
				// exactly. Null values for appId and extra are still accepted by the String
				// parameters.
				val adapterConstructor = adapterClass.getConstructor(BIDNetworkAdapterProtocol::class.java, String::class.java, String::class.java)
                return adapterConstructor.newInstance(protocol, appId, extra) as BIDNetworkAdapterDelegateProtocol
			} else {
				val adapterConstructor = adapterClass.getConstructor(BIDNetworkAdapterProtocol::class.java, String::class.java, String::class.java, String::class.java)
                // Argument order protocol, appId, appKey, extra must match the four-parameter
                // signature requested just above.
                return adapterConstructor.newInstance(protocol, appId, appKey, extra) as BIDNetworkAdapterDelegateProtocol
			}
        }
		catch(classNotFound: ClassNotFoundException) {
            classNotFound.printStackTrace()
			BIDLog.d(name, "SDK ${sdkName} adapter not found")
			return null
        }
		catch(noSuchMethod: NoSuchMethodException) {
            noSuchMethod.printStackTrace()
			// A constructor with different parameter types ends here with the same message as a
			// missing class. Only the printed stack trace tells the two cases apart.
			BIDLog.d(name, "SDK ${sdkName} adapter not found")
			return null
        }
		catch(illegalAccess: IllegalAccessException) {
            illegalAccess.printStackTrace()
			BIDLog.d(name, "SDK ${sdkName} adapter error: IllegalAccessException")
			return null
        }
		catch(instantiation: InstantiationException) {
            instantiation.printStackTrace()
			BIDLog.d(name, "SDK ${sdkName} adapter error: InstantiationException")
			return null
        }
		catch(invocationTarget: InvocationTargetException) {
            invocationTarget.printStackTrace()
			// An exception thrown inside the adapter's own constructor arrives wrapped in
			// InvocationTargetException, so a failing constructor also gives null.
			BIDLog.d(name, "SDK ${sdkName} adapter error: InvocationTargetException")
			return null
        }
    }

    /**
     * Builds an interstitial adapter through a public (protocol, placementId) constructor.
     * Failures are handled as in loadNetworkAdapter, with an Interstitial prefix in the log.
     */
    fun loadInterstitialAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?, cl: String, sdkName: String): BIDFullscreenAdapterDelegateProtocol? {
        try {
            val adapterClass = Class.forName(cl)
            val adapterConstructor = adapterClass.getConstructor(BIDFullscreenAdapterProtocol::class.java, String::class.java)
                return adapterConstructor.newInstance(protocol, placementId) as BIDFullscreenAdapterDelegateProtocol
        }
		catch(classNotFound: ClassNotFoundException) {
            classNotFound.printStackTrace()
			BIDLog.d(name, "Interstitial ${sdkName} adapter not found")
			return null
        }
		catch(noSuchMethod: NoSuchMethodException) {
            noSuchMethod.printStackTrace()
			BIDLog.d(name, "Interstitial ${sdkName} adapter not found")
			return null
        }
		catch(illegalAccess: IllegalAccessException) {
            illegalAccess.printStackTrace()
			BIDLog.d(name, "Interstitial ${sdkName} adapter error: IllegalAccessException")
			return null
        }
		catch(instantiation: InstantiationException) {
            instantiation.printStackTrace()
			BIDLog.d(name, "Interstitial ${sdkName} adapter error: InstantiationException")
			return null
        }
		catch(invocationTarget: InvocationTargetException) {
            invocationTarget.printStackTrace()
			BIDLog.d(name, "Interstitial ${sdkName} adapter error: InvocationTargetException")
			return null
        }
    }

    /**
     * Unlike loadFullscreenAdapter, which forwards isRewarded, this helper always passes true for
     * the boolean argument.
     */
    fun loadRewardedAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?, cl: String, sdkName: String): BIDFullscreenAdapterDelegateProtocol? {
        try {
            val adapterClass = Class.forName(cl)
            // java.lang.Boolean.TYPE is the primitive boolean. A constructor declared with a boxed
            // Boolean would not match and would end in NoSuchMethodException.
            val adapterConstructor = adapterClass.getConstructor(BIDFullscreenAdapterProtocol::class.java, String::class.java, java.lang.Boolean.TYPE)
                return adapterConstructor.newInstance(protocol, placementId, true) as BIDFullscreenAdapterDelegateProtocol
        }
		catch(classNotFound: ClassNotFoundException) {
            classNotFound.printStackTrace()
			BIDLog.d(name, "Rewarded ${sdkName} adapter not found")
			return null
        }
		catch(noSuchMethod: NoSuchMethodException) {
            noSuchMethod.printStackTrace()
			BIDLog.d(name, "Rewarded ${sdkName} adapter not found")
			return null
        }
		catch(illegalAccess: IllegalAccessException) {
            illegalAccess.printStackTrace()
			BIDLog.d(name, "Rewarded ${sdkName} adapter error: IllegalAccessException")
			return null
        }
		catch(instantiation: InstantiationException) {
            instantiation.printStackTrace()
			BIDLog.d(name, "Rewarded ${sdkName} adapter error: InstantiationException")
			return null
        }
		catch(invocationTarget: InvocationTargetException) {
            invocationTarget.printStackTrace()
			BIDLog.d(name, "Rewarded ${sdkName} adapter error: InvocationTargetException")
			return null
        }
    }

    // With a bid price the adapter's constructor takes an extra double argument
    fun loadBannerAdapter(protocol: BIDBannerAdapterProtocol?, placementId: String?, format: AdFormat?, bidPrice: Double? = null, cl: String, sdkName: String): BIDBannerAdapterDelegateProtocol? {
        try {
            val adapterClass = Class.forName(cl)
			// The constructor lookup and the later call test the same bidPrice, so the argument
			// count always matches the signature. For example, 0.0 selects (protocol, placementId,
			// AdFormat, double), while null selects the three-parameter form.
			val adapterConstructor = if (bidPrice == null) {
				adapterClass.getConstructor(BIDBannerAdapterProtocol::class.java, String::class.java, AdFormat::class.java)
			} else {
				adapterClass.getConstructor(BIDBannerAdapterProtocol::class.java, String::class.java, AdFormat::class.java, java.lang.Double.TYPE)
			}
			return (if (bidPrice == null) {
                adapterConstructor.newInstance(protocol, placementId, format)
            } else {
                // The boxed Double is unboxed by reflection into the primitive double parameter
                // requested through java.lang.Double.TYPE.
                adapterConstructor.newInstance(protocol, placementId, format, bidPrice)
            }) as BIDBannerAdapterDelegateProtocol
        }
		catch(classNotFound: ClassNotFoundException) {
            classNotFound.printStackTrace()
			BIDLog.d(name, "Banner ${sdkName} adapter not found")
			return null
        }
		catch(noSuchMethod: NoSuchMethodException) {
            noSuchMethod.printStackTrace()
			BIDLog.d(name, "Banner ${sdkName} adapter not found")
			return null
        }
		catch(illegalAccess: IllegalAccessException) {
            illegalAccess.printStackTrace()
			BIDLog.d(name, "Banner ${sdkName} adapter error: IllegalAccessException")
			return null
        }
		catch(instantiation: InstantiationException) {
            instantiation.printStackTrace()
			BIDLog.d(name, "Banner ${sdkName} adapter error: InstantiationException")
			return null
        }
		catch(invocationTarget: InvocationTargetException) {
            invocationTarget.printStackTrace()
			BIDLog.d(name, "Banner ${sdkName} adapter error: InvocationTargetException")
			return null
        }
    }

    /**
     * Fullscreen counterpart of loadBannerAdapter. It passes isRewarded through as a primitive
     * boolean, so one class receives both the rewarded flag and, when set, the price.
     */
    fun loadFullscreenAdapter(protocol: BIDFullscreenAdapterProtocol?, placementId: String?, isRewarded: Boolean, bidPrice: Double? = null, cl: String, sdkName: String): BIDFullscreenAdapterDelegateProtocol? {
        try {
            val adapterClass = Class.forName(cl)
			val adapterConstructor = if (bidPrice == null) {
				adapterClass.getConstructor(BIDFullscreenAdapterProtocol::class.java, String::class.java, java.lang.Boolean.TYPE)
			} else {
				adapterClass.getConstructor(BIDFullscreenAdapterProtocol::class.java, String::class.java, java.lang.Boolean.TYPE, java.lang.Double.TYPE)
			}
			// For example, isRewarded true with bidPrice 1.5 calls the (protocol, placementId,
			// boolean, double) constructor with true and 1.5.
			return (if (bidPrice == null) {
                adapterConstructor.newInstance(protocol, placementId, isRewarded)
            } else {
                adapterConstructor.newInstance(protocol, placementId, isRewarded, bidPrice)
            }) as BIDFullscreenAdapterDelegateProtocol
        }
		catch(classNotFound: ClassNotFoundException) {
            classNotFound.printStackTrace()
			BIDLog.d(name, "Fullscreen ${sdkName} adapter not found")
			return null
        }
		catch(noSuchMethod: NoSuchMethodException) {
                noSuchMethod.printStackTrace()
			BIDLog.d(name, "Fullscreen ${sdkName} adapter not found")
			return null
        }
		catch(illegalAccess: IllegalAccessException) {
            illegalAccess.printStackTrace()
			BIDLog.d(name, "Fullscreen ${sdkName} adapter error: IllegalAccessException")
			return null
        }
		catch(instantiation: InstantiationException) {
            instantiation.printStackTrace()
			BIDLog.d(name, "Fullscreen ${sdkName} adapter error: InstantiationException")
			return null
        }
		catch(invocationTarget: InvocationTargetException) {
            invocationTarget.printStackTrace()
			BIDLog.d(name, "Fullscreen ${sdkName} adapter error: InvocationTargetException")
			return null
        }
    }
}
