package io.renreria.sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EndpointUpdateTest : SdkTestSupport() {

    @Test
    fun thePeriodicRefreshFetchesTheUpdateLink() {
        startSdk()
        assertEquals(1, server.configRequests.size)
        // The config's update interval is 18000 s; its link is used in the same run.
        advance(17990)
        assertEquals(1, server.configRequests.size)
        advance(10)
        await { server.configRequests.size == 2 }
        assertEquals("/waterfall/v2/updated/stand-in-android", server.configRequests[1])

        // A refresh that fails keeps the networks the config gave.
        server.configStatus = 500
        advance(18000)
        await { server.configRequests.size == 3 }
        settle()
        assertEquals(setOf(4, 7), RenreriaAds.networks!!.adapters.map { it.networkId }.toSet())
    }
}
