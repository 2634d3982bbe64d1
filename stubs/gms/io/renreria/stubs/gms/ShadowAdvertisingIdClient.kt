// Stand-in for Google Play services' advertising id on the device: a Robolectric shadow of
// AdvertisingIdClient.getAdvertisingIdInfo (the real one always throws under Robolectric). It is
// registered in 002_sdk/src/test/resources/robolectric.properties; the real AAR stays in the build.
package io.renreria.stubs.gms

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = AdvertisingIdClient::class, isInAndroidSdk = false)
class ShadowAdvertisingIdClient {
    companion object {
        /** Java system property with the advertising id to answer; [DEFAULT_ID] when unset. */
        const val ID_PROPERTY = "renreria.advertising.id"
        const val DEFAULT_ID = "6f1c2d3e-0000-4000-8000-000000000001"

        @JvmStatic
        @Implementation
        fun getAdvertisingIdInfo(context: Context): AdvertisingIdClient.Info =
            AdvertisingIdClient.Info(System.getProperty(ID_PROPERTY, DEFAULT_ID), false)
    }
}
