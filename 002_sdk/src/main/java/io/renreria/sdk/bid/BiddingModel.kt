/*
 * Groups one mediation ad with an optional bid and an optional price, all reassignable.
 */
package io.renreria.sdk.bid

import io.renreria.sdk.mediation.MediationAd

internal data class BiddingModel(var ad: MediationAd, var bid: RenreriaBid?, var price: Double?)
