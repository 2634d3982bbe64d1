/*
 * One callback per outcome for a cached mediation ad: skipped, loaded with its info, or failed
 * with an error.
 */
package io.renreria.sdk.cache

import io.renreria.sdk.AdInfo
import io.renreria.sdk.mediation.MediationAd

internal interface CacheListener {
    fun onCacheSkipped(cache: AdCache, cacheable: MediationAd)

    fun onCacheLoaded(cache: AdCache, info: AdInfo, cacheable: MediationAd)

    fun onCacheFailed(cache: AdCache, info: AdInfo, cacheable: MediationAd, error: Error)
}
