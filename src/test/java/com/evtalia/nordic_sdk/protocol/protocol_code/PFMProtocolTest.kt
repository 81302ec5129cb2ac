/*
 * Checks the PFM request builders and the reply parser. Each test compares the bytes a request
 * method returns against a hex string, then passes a reply frame to solveDataResult and reads what
 * the recording listener got. BaseProtocol is built with the "PFM" type and PFMProtocol is built
 * directly. Both report to one Recorder, so each assertion reads the newest call of a listener
 * method by name. Reply frames come from mFrame, which fills in the header, length and checksum,
 * so the tests write only payload bytes.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import com.evtalia.nordic_sdk.Method
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.hex
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.mFrame
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.put
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DeviceTime
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.DRecordPFM
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.MData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.MResult
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.PFMWaveForm
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.UserIdAndVersionData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PFMProtocolTest {
    /**
     * Shared by both protocols below, so calls from either land in one ordered list and arg()
     * always sees the newest matching call.
     */
    private val recorder = Protocols.Recorder()
    private val base = Protocols.build<BaseProtocol>("PFM", recorder.listener<BaseProtocol.OnDataResponseListener>())
    private val pfm = Protocols.build<PFMProtocol>(recorder.listener<PFMProtocol.OnDataResponseListener>())
    /**
     * Body is the single byte 0x81, so the frame is 4D 4F 00 02 81 plus checksum; every write and
     * clear test expects this reply to resolve to true.
     */
    private val ack = mFrame(0x4F, 0x81)

    @Test
    fun readHistory() {
        // The trailing 56 is the low byte of 0x4D+0xFF+0x09+0x01 = 0x156, the same sum rule withCS
        // applies to reply frames.
        assertEquals("4DFF000900000000000000" + "01" + "56", hex(base.readPFMHistory()))
        // A size of 53 gives a length field of 49. The single record sits at byte 42, and the test
        // expects 24 to read as 2024 and the pairs 0x2C,0x01 and 0xFA,0x00 to read low byte first
        // as 300 and 250.
        base.solveDataResult(mFrame(0x4F, 53) {
            intArrayOf(0, 1, 0, 5, 1, 0).copyInto(this, 4); intArrayOf(24, 6, 15, 8, 30, 0x2C, 0x01, 0xFA, 0x00).copyInto(this, 42)
        })
        assertEquals(DRecordPFM(1, 5, 1, 0, listOf(MData(2024, 6, 15, 8, 30, 300, 250))), recorder.arg("onResponsePFMReadHistory"))
    }

    @Test
    fun readUserIdAndVersion() {
        // Checksum: 0x4D+0xFF+0x02+0x05 = 0x153, low byte 53.
        assertEquals("4DFF00020553", hex(base.readPFMUserIdAndVersionData()))
        base.solveDataResult(mFrame(0x4F, 63) {
            // put stores character codes, so the two IDs and "PFM" land as ASCII at bytes 6, 27
            // and 48.
            this[4] = 5; this[5] = 1; put(6, "PF100000000000000000"); this[26] = 30; put(27, "PF200000000000000000")
            // Unlike the history record, 0x01,0xF4 here is expected high byte first as 500, and 35
            // is expected as 3.5f.
            this[47] = 40; put(48, "PFM"); intArrayOf(24, 3, 5, 2, 0x01, 0xF4, 35, 0, 12, 0, 1).copyInto(this, 51)
        })
        // The expected text uses a typographic apostrophe (U+2019), so an ASCII quote in the
        // parser's string would fail this equality.
        assertEquals(UserIdAndVersionData(1, "PF100000000000000000", 30, "PF200000000000000000", 40, "PFM", 2024, 3, 5,
            2, 500, 3.5f, "V1.0.12", "Don\u2019t Display", 1), recorder.arg("onResponsePFMReadUserAndVersionData"))
    }

    @Test
    fun readLastData() {
        assertEquals("4DFF00020755", hex(pfm.readLastData()))
        // Same record layout as the history reply, but it starts at byte 12 in this shorter
        // 22-byte frame.
        pfm.solveDataResult(mFrame(0x4F, 22) {
            intArrayOf(7, 1, 0, 5, 1, 0).copyInto(this, 4); intArrayOf(24, 6, 15, 8, 30, 0x2C, 0x01, 0xFA, 0x00).copyInto(this, 12)
        })
        assertEquals(DRecordPFM(1, 5, 1, 0, listOf(MData(2024, 6, 15, 8, 30, 300, 250))), recorder.arg("onResponsePFMReadLastData"))
        // the error reply is reported as null
        pfm.readLastData()
        // The vararg mFrame gives a frame whose only body byte is 0x92.
        pfm.solveDataResult(mFrame(0x4F, 0x92))
        // args() returns the argument list of the newest call, so a single null argument shows up
        // as listOf(null).
        assertEquals(listOf(null), recorder.args("onResponsePFMReadLastData"))
    }

    @Test
    fun readAndWriteDeviceTime() {
        // Checksum: 0x4D+0xFF+0x02+0x0C = 0x15A.
        assertEquals("4DFF00020C5A", hex(pfm.readDeviceTime()))
        // The byte 1 at offset 5 is expected to map to the leading true flag, and the six bytes
        // after it map to the date and time fields.
        pfm.solveDataResult(mFrame(0x4F, 13) { intArrayOf(12, 1, 24, 12, 15, 10, 20, 30).copyInto(this, 4) })
        assertEquals(DeviceTime(true, 24, 12, 15, 10, 20, 30), recorder.arg("onResponsePFMReadDeviceTime"))
        // Two ints and no lambda select the vararg overload, giving body 12,0. A zero flag byte is
        // expected to produce a null time.
        pfm.solveDataResult(mFrame(0x4F, 12, 0))
        assertNull(recorder.arg("onResponsePFMReadDeviceTime"))
        // The write carries the current clock, so only the fixed five-byte header and the checksum
        // are checked.
        val write = base.writePFMDeviceTime().toList()
        assertEquals("4DFF00080D", hex(write.subList(0, 5)))
        assertTrue(Method.checkCS(write))
        base.solveDataResult(ack)
        assertEquals(true, recorder.arg("onResponsePFMWriteDeviceTime"))
    }

    @Test
    fun readAndWriteBestValue() {
        assertEquals("4DFF0002105E", hex(base.readPFMBestValue()))
        // Both values are read low byte first: 0xF4,0x01 = 500 and 0x20,0x03 = 800.
        base.solveDataResult(mFrame(0x4F, 16, 0xF4, 0x01, 0x20, 0x03))
        assertEquals(listOf(500, 800), recorder.args("onResponsePFMReadBestValue"))
        // 600 = 0x0258 is written low byte first as 58 02. Checksum: 0x4D+0xFF+0x04+0x11+0x58+0x02
        // = 0x1BB.
        assertEquals("4DFF0004115802BB", hex(base.writePFMBestValue(600)))
        base.solveDataResult(ack)
        assertEquals(true, recorder.arg("onResponsePFMWriteBestValue"))
    }

    @Test
    fun clearHistoryAndLastDataWithTheAcknowledgementRule() {
        assertEquals("4DFF0003030254", hex(base.clearPFMHistory(2)))
        // A reply body of 0x80 instead of 0x81 resolves to false.
        base.solveDataResult(mFrame(0x4F, 0x80))
        assertEquals(false, recorder.arg("onResponsePFMClearHistory"))
        assertEquals("4DFF00020856", hex(pfm.clearLastData()))
        pfm.solveDataResult(ack)
        assertEquals(true, recorder.arg("onResponsePFMClearLastData"))
        val calls = recorder.calls.size
        // The first frame has its checksum replaced by 0x00 and the second is two acks joined
        // together. The test asserts that neither one reaches the listener.
        pfm.solveDataResult(ack.dropLast(1) + 0x00.toByte())
        pfm.solveDataResult(ack + ack)
        assertEquals(calls, recorder.calls.size)
    }

    @Test
    fun writeNewUser() {
        val command = pfm.writeNewUser(2, "PF2", 40).toList()
        // "PF2" is padded with '0' characters to 20 bytes, 40 is sent as 0x28, and the length
        // field 0x18 is 24.
        assertEquals("4DFF00180602" + hex("PF200000000000000000".toByteArray()) + "28", hex(command.dropLast(1)))
        assertTrue(Method.checkCS(command))
        pfm.solveDataResult(ack)
        assertEquals(true, recorder.arg("onResponsePFMWriteNewUser"))
    }

    @Test
    fun readSerialNumber() {
        assertEquals("4DFF00030F005E", hex(pfm.readSerialNumber()))
        // The serial number is read as 20 ASCII bytes starting at byte 6.
        pfm.solveDataResult(mFrame(0x4F, 27) { this[4] = 15; put(6, "PFM00000000000000001") })
        assertEquals("PFM00000000000000001", recorder.arg("onResponsePFMReadSerialNumber"))
    }

    @Test
    fun checkModeStartMeasurementAndReadWaveform() {
        assertEquals("4DFF00021260", hex(pfm.checkMode()))
        // The two mode bytes are passed to the listener as two separate arguments.
        pfm.solveDataResult(mFrame(0x4F, 18, 1, 2))
        assertEquals(listOf(1, 2), recorder.args("onResponsePFMCheckMode"))
        assertEquals("4DFF00021361", hex(pfm.startMeasurement()))
        pfm.solveDataResult(mFrame(0x4F, 19, 0x81))
        assertEquals(true, recorder.arg("onResponsePFMStartMeasurement"))
        assertEquals("4DFF00021462", hex(pfm.readWaveform()))
        // Samples are read low byte first (0x64,0 = 100 and 0xC8,0 = 200), and the test expects
        // the 0xFF,0xFF pair to end the sample list. After it come 300, 250 and 400 (0x012C,
        // 0x00FA, 0x0190) and six date-time bytes.
        pfm.solveDataResult(mFrame(0x4F, 20, 0x64, 0, 0xC8, 0, 0xFF, 0xFF, 0x2C, 0x01, 0xFA, 0, 0x90, 0x01, 24, 6, 15, 8, 30, 45))
        assertEquals(PFMWaveForm(listOf(100, 200), MResult(300, 250, 400, 24, 6, 15, 8, 30, 45)),
            recorder.arg("onResponsePFMReadWaveform"))
    }

    @Test
    fun disconnect() {
        // Checksum: 0x4D+0xFF+0x02+0x04 = 0x152.
        assertEquals("4DFF00020452", hex(pfm.disconnectBluetooth()))
        pfm.solveDataResult(ack)
        assertEquals(true, recorder.arg("onResponseDisconnect"))
    }
}
