/*
 * An unlisted SDK id gets code 999 from CheckSDK.checkSDKId, and BaseProtocol.getInstance then
 * returns null instead of a protocol.
 */
package com.evtalia.nordic_sdk.protocol

import com.evtalia.nordic_sdk.protocol.protocol_code.BaseProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckSDKTest {
    @Test
    fun anIdInNoListGetsNoInstance() {
        assertEquals(999, CheckSDK.checkSDKId("not-an-sdk-id"))
        assertNull(BaseProtocol.getInstance("not-an-sdk-id", "4G"))
    }
}
