/*
 * Receives consent updates from BIDConsent, together with a possibly null context.
 */
package io.renreria.sdk

import android.content.Context

interface ConsentListener {

    fun setConsent(consent: BIDConsent, context: Context?)

}
