/*
 * Callback for bid results: a price in USD and a bid token, both nullable, with a detailed variant
 * that also carries a nullable error code.
 */
package io.renreria.sdk.bid;

import org.jetbrains.annotations.Nullable;

public interface BidListener {

    void onBidReceived(@Nullable Double priceInUSD, @Nullable String bidToken);

    void onBidReceivedDetailed(@Nullable Double priceInUSD, @Nullable String bidToken, @Nullable Integer errorCode);
}
