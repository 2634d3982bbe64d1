/*
 * Collects details about the host app and the device's advertising ID as strings for analytics.
 * Each lookup is a companion function that takes a Context. It wraps its call in try/catch and
 * logs or returns a fixed fallback text instead of throwing. The version lookups reuse getBundleId
 * to name the package they query.
 */
package io.renreria.sdk.analytics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.renreria.sdk.BIDLog

internal class AppInfo {

    companion object {
        val tag: String = "BIDApplication"

        fun getBundleId(context: Context): String = try {
            context.packageName
        } catch (e: Exception) {
            BIDLog.d(tag, "Error get name")
            "Error get bundleId"
        }

        @Suppress("DEPRECATION")
        fun getAdvertisingId(context: Context): String = try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            "${adInfo.id}"
        } catch (e: Exception) {
            "null"
        }

        fun getVersionCode(context: Context): String = try {
            // On Android 13 and up, the PackageInfoFlags overload and the long version code are
            // used; older releases use the int overload and the deprecated int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(getBundleId(context), PackageManager.PackageInfoFlags.of(0)).longVersionCode.toString()
            } else {
                context.packageManager.getPackageInfo(getBundleId(context), 0).versionCode.toString()
            }
        } catch (e: Exception) {
            BIDLog.d(tag, "Error get version code")
            "-1"
        }

        /**
         * Unlike the version code, this can return null when the package declares no version name;
         * failures return "-1".
         */
        fun getVersionName(context: Context): String? = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(getBundleId(context), PackageManager.PackageInfoFlags.of(0)).versionName
            } else {
                context.packageManager.getPackageInfo(getBundleId(context), 0).versionName
            }
        } catch (e: Exception) {
            BIDLog.d(tag, "Error get version name")
            "-1"
        }

        fun getAppName(context: Context): String = try {
            val applicationInfo = context.applicationInfo
            val stringId = applicationInfo.labelRes
            // A labelRes of 0 means the label has no string resource, so the raw label is used
            // instead of a localized lookup.
            if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
        } catch (e: Exception) {
            BIDLog.d(tag, "Error get name")
            "Error get name"
        }
    }
}
