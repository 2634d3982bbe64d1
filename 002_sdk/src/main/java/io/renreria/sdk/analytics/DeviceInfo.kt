/*
 * Reads device facts for analytics: the metrics of the default display and a root check against
 * known su binary locations. Both functions return a fallback (null or false) instead of throwing.
 */
package io.renreria.sdk.analytics

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import io.renreria.sdk.BIDLog
import java.io.File

internal class DeviceInfo {

    companion object {

        fun getDisplayMetrics(context: Context): DisplayMetrics? = try {
            val displayManager: DisplayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // The metrics come from a context bound to the default display, not from the caller's
            // context, which may carry a window-specific configuration.
            val displayContext = context.createDisplayContext(displayManager.getDisplay(Display.DEFAULT_DISPLAY))
            displayContext.resources.displayMetrics
        } catch (e: Exception) {
            BIDLog.d("BIDDevice", "Failed get display metrics")
            null
        }

        fun isRooted(): Boolean {
            return try {
                val paths = arrayOf(
                        "/system/app/Superuser.apk",
                        "/sbin/su",
                        "/system/bin/su",
                        "/system/xbin/su",
                        "/data/local/xbin/su",
                        "/data/local/bin/su",
                        "/system/sd/xbin/su",
                        "/system/bin/failsafe/su",
                        "/data/local/su",
                        "/su/bin/su")
                // The first existing path returns true; false means no path was found or the check
                // itself failed.
                for (path in paths) {
                    if (File(path).exists()) return true
                }
                false
            } catch (e: Exception) {
                BIDLog.d("BIDDevice", "Failed check root")
                false
            }
        }
    }
}
