/*
 * Enumerates ad networks with their integer ids, 1 to 16 with 5 unused.
 */
package io.renreria.sdk

enum class BIDNetworkId(val currentNetworkId: Int?) {
    Applovin(1), ApplovinMax(2), Unity(3), LiftOff(4), Chartboost(6), Admob(7), StartIo(8), DigitalTurbine(9), Facebook(10), MyTarget(11), Yandex(12), BigoAds(13), IronSource(14), Mintegral(15), InMobi(16)
}
