/*
 * Checks the SPO2 protocol, whose frames in these tests are raw bytes with no 'M' header or
 * checksum. The first byte picks the meaning: 0x01 and 0x02 are the limit requests, 0x82 is a
 * limit reply, 0x81 is a live reading and 0x80 is a pleth sample block. Results go to a recording
 * listener and are read back by method name.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.bytes
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.hex
import com.evtalia.nordic_sdk.protocol.protocol_code.data.spo2.Spo2Data
import com.evtalia.nordic_sdk.protocol.protocol_code.data.spo2.Spo2Limit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SPO2ProtocolTest {
    private val recorder = Protocols.Recorder()

    @Test
    fun readAndWriteLimits() {
        val spo2 = Protocols.build<SPO2Protocol>(recorder.listener<SPO2Protocol.OnDataResponseListener>())
        assertEquals("01", hex(spo2.readSpo2Limit()))
        // The four limits follow the 02 byte in argument order as single bytes: 95 = 0x5F, 90 =
        // 0x5A, 120 = 0x78 and 60 = 0x3C.
        assertEquals("025F5A783C", hex(spo2.writeSpo2Limit(95, 90, 120, 60)))
        spo2.solveDataResult(bytes(0x82, 95, 90, 120, 60))
        assertEquals(Spo2Limit(95, 90, 120, 60), recorder.arg("onResponseSpo2Limit"))
    }

    @Test
    fun liveReadingAndPlethGraphThroughBaseProtocol() {
        val base = Protocols.build<BaseProtocol>("SPO2", recorder.listener<BaseProtocol.OnDataResponseListener>())
        base.solveDataResult(bytes(0x81, 72, 98, 5))
        // A normal reading fills the first three fields, leaves the sample list null and sets the
        // last field to 0.
        assertEquals(Spo2Data(72, 98, 5, null, 0), recorder.arg("onResponseSpo2Data"))
        base.solveDataResult(bytes(0x81, 0x7F, 0xFF, 0))
        // With 0x7F and 0xFF as the first two values, the test expects the values to pass through
        // unchanged and the last field to become 3.
        assertEquals(Spo2Data(0x7F, 0xFF, 0, null, 3), recorder.arg("onResponseSpo2Data"))
        // After 0x80, all ten bytes become the sample list, the reading fields stay null and the
        // last field is 1.
        base.solveDataResult(bytes(0x80, 10, 20, 30, 0x7F, 50, 60, 70, 80, 90, 100))
        assertEquals(Spo2Data(null, null, null, listOf(10, 20, 30, 0x7F, 50, 60, 70, 80, 90, 100), 1),
            recorder.arg("onResponseSpo2Data"))
        assertEquals(BaseProtocol.ProtocolDeviceType.SPO2, base.protocolDeviceType)
    }
}
