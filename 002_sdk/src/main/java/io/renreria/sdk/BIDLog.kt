/*
 * Writes debug and error messages under one fixed log tag, with the caller's tag prefixed, only
 * while enabled is true.
 */
package io.renreria.sdk

import android.util.Log

internal object BIDLog {

    var enabled = false

    fun d(tag: String?, message: String) {
        if (enabled) {
            Log.d("renreriaSDK", "$tag $message")
        }
    }

    fun e(tag: String?, message: String) {
        if (enabled) {
            Log.e("renreriaSDK", "$tag $message")
        }
    }
}
