/*
 * Keeps one process-wide set of GDPR, CCPA and COPPA consent flags in the companion object and
 * pushes each change to registered listeners. The setGDPR, setCCPA and setCOPPA setters each build
 * a new consent that copies the other two flags from the current one, then setCurrentConsent
 * replaces the shared value only when it differs. Listeners are held weakly, so ones already
 * collected are dropped during notification. setFirstConsent hands a consent straight to one
 * listener without touching the shared state.
 */
package io.renreria.sdk

import java.lang.ref.WeakReference

class BIDConsent {

    var GDPR: Boolean? = null
    var CCPA: Boolean? = null
    var COPPA: Boolean? = null

    /**
     * A null argument gives false; otherwise all three nullable flags must match, and null matches
     * null.
     */
    internal fun isEqualToConsent(consent: BIDConsent?): Boolean {
        return if (consent == null) {
            false
        } else {
            this.GDPR == consent.GDPR && this.CCPA == consent.CCPA && this.COPPA == consent.COPPA
        }
    }

    companion object {
        private var currentConsent: BIDConsent? = null
        private val arrayConsentListener: ArrayList<WeakReference<ConsentListener>> = ArrayList()

        private fun setCurrentConsent(consent: BIDConsent?) {
            // Skips the update for the same instance or for equal flag values, so calling
            // setGDPR(true) twice notifies listeners only once.
            if (currentConsent != consent//identity
                && !(currentConsent != null && currentConsent!!.isEqualToConsent(consent)) //equality
            ) {
                currentConsent = consent
                val iterator = arrayConsentListener.iterator()
                while (iterator.hasNext()) {
                    val listenerRef = iterator.next()
                    // A listener that has been garbage-collected is removed from the list while
                    // iterating, instead of being called.
                    if (listenerRef.get() == null) {
                        iterator.remove()
                        continue
                    }
                    if (currentConsent != null)
                        listenerRef.get()!!.setConsent(currentConsent!!, BIDConfiguration.applicationContext)
                }
            }
        }

        internal fun addListeners(consentListener: ConsentListener) {
            arrayConsentListener.add(java.lang.ref.WeakReference(consentListener))
        }

        @JvmStatic
        fun getCurrentConsent(): BIDConsent? {
            return currentConsent
        }

        internal fun setFirstConsent(consent: BIDConsent, consentListener: ConsentListener) {
            consentListener.setConsent(consent, BIDConfiguration.applicationContext)
        }

        @JvmStatic
        fun setGDPR(gdpr: Boolean) {
            val consent = BIDConsent()
            consent.GDPR = gdpr
            // A flag that has never been set stays null in the copied consent.
            consent.CCPA = currentConsent?.CCPA
            consent.COPPA = currentConsent?.COPPA
            setCurrentConsent(consent)
        }

        @JvmStatic
        fun setCCPA(ccpa: Boolean) {
            val consent = BIDConsent()
            consent.GDPR = currentConsent?.GDPR
            consent.CCPA = ccpa
            consent.COPPA = currentConsent?.COPPA
            setCurrentConsent(consent)
        }

        @JvmStatic
        fun setCOPPA(coppa: Boolean) {
            val consent = BIDConsent()
            consent.GDPR = currentConsent?.GDPR
            consent.CCPA = currentConsent?.CCPA
            consent.COPPA = coppa
            setCurrentConsent(consent)
        }
        
        fun getGDPR(): Boolean? {
            return currentConsent?.GDPR
        }

        fun getCCPA(): Boolean? {
            return currentConsent?.CCPA
        }

        fun getCOPPA(): Boolean? {
            return currentConsent?.COPPA
        }
    }

}
