/*
 * Checks the WBP protocol through both BaseProtocol ("WBP") and WBPProtocol, with one shared
 * Recorder. Replies are 'M' 'Q' frames from qFrame, which carry a 12-bit length and a 4-bit
 * command. Each history read first returns the user-ID and version request. The test then feeds
 * the version reply, which leads the protocol to write the actual history command through the
 * listener and to take its year offset. Only after that is the history reply parsed. The fixtures
 * below are shared records and their expected parsed values.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import com.evtalia.nordic_sdk.Method
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.hex
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.put
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.qFrame
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.BPAvg
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordDiagnostic
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordNocturnal
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordUsual
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordUsualEach
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DeviceInfo
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DeviceTime
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.MData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.MDataNocturnal
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.MDataUsualEach
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.MeasurementSetting
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.NocturnalInfo
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.UserIDAndVersionData
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WBPProtocolTest {
    private val recorder = Protocols.Recorder()
    private val base = Protocols.build<BaseProtocol>("WBP", recorder.listener<BaseProtocol.OnDataResponseListener>())
    private val wbp = Protocols.build<WBPProtocol>(recorder.listener<WBPProtocol.OnDataResponseListener>())

    // offset year 1, so a record's 24 reads 2025
    private val version = qFrame(13, 62) {
        // The ID is ASCII at byte 5 and the model is ASCII at byte 47. Bytes 50 to 59 hold the
        // date, a value of 250, a flag byte 0b1111, 33 and the version parts 12 and 5.
        this[4] = 1; put(5, "b1001000000"); put(47, "WBP"); this[50] = 24; this[51] = 3; this[52] = 5
        this[53] = 1; this[54] = 250; this[55] = 0b1111; this[56] = 33; this[57] = 12; this[58] = 5; this[59] = 1
    }
    // 2024 (5-bit year 24 split over bytes 3 and 6), June 15th, 08:30
    private val date = intArrayOf(0x86, 0x7A, 0x1E)
    /**
     * The expected parse of the first six bytes of each record below, with the version's year
     * offset giving 2025.
     */
    private val mData = MData(120, 80, 70, 2025, 6, 15, 8, 30, true, false, false, true, false, true)
    /**
     * The first seven bytes repeat the usual record. Nine more readings and a final byte 0x1D
     * follow them.
     */
    private val each = intArrayOf(120, 80, 70, *date, 0xC5, 121, 81, 71, 119, 79, 69, 110, 70, 60, 0x1D)
    private val mDataEach = MDataUsualEach(120, 80, 70, 2025, 6, 15, 8, 30, true, false, false, true, false, true,
        121, 81, 71, 119, 79, 69, 110, 70, 60, 3, true, false, true)

    /**
     * Prefers onWriteWBPCommand once any such call exists and falls back to onWriteCommand. It
     * always returns the newest call.
     */
    private fun written() = hex(recorder.arg(if (recorder.names().contains("onWriteWBPCommand")) "onWriteWBPCommand" else "onWriteCommand") as ByteArray)

    @Test
    fun readUsualModeHistory() {
        // WBP requests use a one-byte length, so the header is 4D FF 02 0D. Checksum:
        // 0x4D+0xFF+0x02+0x0D = 0x15B.
        assertEquals("4DFF020D5B", hex(base.readWBPUsualModeHistory()))
        base.solveDataResult(version)
        // Sent only after the version reply arrives, and tagged with a text label as its second
        // argument.
        assertEquals("4DFF02004E", written())
        assertEquals("0: read usual mode history", recorder.args("onWriteCommand")[1])
        // Count fields sit at bytes 4 and 6, and the single record starts at byte 32.
        base.solveDataResult(qFrame(0, 40) { this[4] = 1; this[6] = 1; intArrayOf(120, 80, 70, *date, 0xC5).copyInto(this, 32) })
        assertEquals(DRecordUsual(1, 1, listOf(mData)), recorder.arg("onResponseWBPReadUsualModeHistory"))
    }

    @Test
    fun readUsualModeHistoryEachMeasurementInTwoPackages() {
        assertEquals("4DFF020D5B", hex(wbp.readUsualModeHistoryEachMeasurement()))
        wbp.solveDataResult(version)
        // The per-measurement variant writes a longer request with an extra 0xF1 byte.
        assertEquals("4DFF0300F140", written())
        // The first package carries header fields at bytes 5 to 9 and its record at 35. The second
        // carries only a record, at byte 7.
        wbp.solveDataResult(qFrame(0, 53) { this[4] = 0xF1; this[5] = 2; this[6] = 1; this[7] = 1; this[9] = 2; each.copyInto(this, 35) })
        wbp.solveDataResult(qFrame(0, 25) { this[4] = 0xF1; this[5] = 2; this[6] = 2; each.copyInto(this, 7) })
        // Each package gets its own listener call, with arguments for the package count, the
        // package index and the record.
        val packages = recorder.calls.filter { it.first == "onResponseWBPReadUsualModeHistoryEachMeasurement" }.map { it.second }
        assertEquals(listOf(
            listOf(2, 1, DRecordUsualEach(1, 2, mutableListOf(mDataEach))),
            listOf(2, 2, DRecordUsualEach(null, null, mutableListOf(mDataEach)))
        ), packages)
    }

    @Test
    fun readDiagnosticModeHistoryOver255Bytes() {
        assertEquals("4DFF020D5B", hex(base.readWBPDiagnosticModeHistory()))
        base.solveDataResult(version)
        assertEquals("4DFF02014F", written())
        // Above 255 bytes the length needs the high nibble of byte 3: 443 = 0x1BB is split into
        // 0xBB and the nibble 1.
        val frame = qFrame(1, 446) {
            this[4] = 2; this[6] = 1; intArrayOf(120, 80, 70, *date, 0xC5).copyInto(this, 25)
            // Three average triples sit at 417, 424 and 431, and seven single values follow at
            // 438.
            intArrayOf(125, 85, 75).copyInto(this, 417); intArrayOf(120, 80, 70).copyInto(this, 424)
            intArrayOf(130, 90, 80).copyInto(this, 431); intArrayOf(1, 2, 3, 4, 7, 3, 1).copyInto(this, 438)
        }
        assertEquals(0x11, frame[3].toInt())
        base.solveDataResult(frame)
        assertEquals(DRecordDiagnostic(2, 1, listOf(mData), BPAvg(125, 85, 75), BPAvg(120, 80, 70), BPAvg(130, 90, 80),
            1, 2, 3, 4, 7, 3, 1), recorder.arg("onResponseWBPReadDiagnosticModeHistory"))
    }

    @Test
    fun readNocturnalModeHistory() {
        assertEquals("4DFF020D5B", hex(wbp.readNocturnalModeHistory()))
        wbp.solveDataResult(version)
        assertEquals("4DFF020E5C", written())
        wbp.solveDataResult(qFrame(14, 26) {
            // Header fields are at bytes 4 to 9 and the record is at byte 18. The trailing 0xAA
            // gives a different flag pattern from 0xC5.
            intArrayOf(1, 24, 6, 15, 22, 0).copyInto(this, 4); intArrayOf(110, 70, 0, *date, 0xAA).copyInto(this, 18)
        })
        assertEquals(DRecordNocturnal(1, 24, 6, 15, 22, 0, listOf(
            MDataNocturnal(110, 70, 0, 2025, 6, 15, 8, 30, true, false, true, false, true, false)
        )), recorder.arg("onResponseWBPReadNocturnalModeHistory"))
    }

    @Test
    fun clearSelectedAndCurrentModeHistory() {
        // The clear mask is usual = 1, diagnostic = 2 and nocturnal = 4. With no arguments the
        // mask is 3, meaning usual and diagnostic.
        assertEquals("4DFF03020152", hex(base.clearWBPSelectedModeHistory(usual = true, diagnostic = false)))
        assertEquals("4DFF03020253", hex(base.clearWBPSelectedModeHistory(usual = false, diagnostic = true)))
        assertEquals("4DFF03020455", hex(wbp.clearSelectedModeHistory(nocturnal = true)))
        assertEquals("4DFF03020354", hex(base.clearWBPSelectedModeHistory()))
        // Status is at byte 4: 0x81 resolves to true and 0x80 to false.
        base.solveDataResult(qFrame(2, 6) { this[4] = 0x81 })
        assertEquals(true, recorder.arg("onResponseWBPClearHistory"))
        assertEquals("4DFF020351", hex(wbp.clearCurrentModeHistory()))
        wbp.solveDataResult(qFrame(3, 6) { this[4] = 0x80 })
        assertEquals(false, recorder.arg("onResponseWBPClearCurrentModeHistory"))
    }

    @Test
    fun writeDeviceTimeAndNewUserId() {
        val time = base.writeWBPDeviceTime().toList()
        assertEquals("4DFF0805", hex(time.subList(0, 4)))
        // The year byte is the current year minus 2000, so the test follows the clock.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, time[4].toInt())
        assertTrue(Method.checkCS(time))
        base.solveDataResult(qFrame(5, 6) { this[4] = 0x81 })
        assertEquals(true, recorder.arg("onResponseWBPWriteDeviceTime"))
        val user = base.writeWBPNewUserID("b2002").toList()
        // The ID is padded with '0' characters to 11 bytes and followed by ten zero bytes, which
        // gives a length of 0x18 = 24.
        assertEquals("4DFF180600" + hex("b2002000000".toByteArray()) + "00".repeat(10), hex(user.dropLast(1)))
        assertTrue(Method.checkCS(user))
        base.solveDataResult(qFrame(6, 6) { this[4] = 0x81 })
        assertEquals(true, recorder.arg("onResponseWBPWriteUser"))
    }

    @Test
    fun readAndChangeNocturnalSetting() {
        assertEquals("4DFF03070157", hex(wbp.readNocturnalModeSetting()))
        // The leading 1 at byte 4 is not part of the result, so the five values after it are the
        // expected fields.
        wbp.solveDataResult(qFrame(7, 11) { intArrayOf(1, 1, 25, 1, 2, 22).copyInto(this, 4) })
        assertEquals(NocturnalInfo(1, 25, 1, 2, 22), recorder.arg("onResponseWBPReadNocturnalModeSetting"))
        val change = wbp.changeNocturnalModeSetting(NocturnalInfo(1, 2025, 1, 2, 22)).toList()
        // The year 2025 is sent as 0x19 = 25, after a 02 byte. Checksum: the bytes add up to
        // 0x190, low byte 90.
        assertEquals("4DFF080702011901021690", hex(change))
        // The reply echoes 2 and then the 0x81 status.
        wbp.solveDataResult(qFrame(7, 7) { this[4] = 2; this[5] = 0x81 })
        assertEquals(true, recorder.arg("onResponseWBPChangeNocturnalModeSetting"))
    }

    @Test
    fun readAndWriteMeasurementSetting() {
        assertEquals("4DFF03080057", hex(wbp.readMeasurementSetting()))
        wbp.solveDataResult(qFrame(8, 12) { intArrayOf(0, 3, 1, 3, 1, 0, 1).copyInto(this, 4) })
        assertEquals(MeasurementSetting(3, 1, 60, 1, 1), recorder.arg("onResponseWBPReadMeasurementSetting"))
        val write = wbp.writeMeasurementSetting(MeasurementSetting(3, 1, 60, 1, sw_afib = 1))!!.toList()
        assertEquals("4DFF100801030103010001000000000000006E", hex(write))
        // An interval of 45 seconds is expected to build no command and return null.
        assertNull(wbp.writeMeasurementSetting(MeasurementSetting(interval_time_seconds = 45, sw_afib = 0)))
        wbp.solveDataResult(qFrame(8, 7) { this[4] = 1; this[5] = 0x81 })
        assertEquals(true, recorder.arg("onResponseWBPWriteMeasurementSetting"))
    }

    @Test
    fun readDeviceIdAndInfo() {
        assertEquals("4DFF020B59", hex(base.readWBPDeviceIDAndInfo()))
        // Bytes 5 to 10 are the MAC and byte 11 is the connection type. 0x01,0x2C at bytes 14 and
        // 15 reads high byte first as 300.
        fun reply(type: Int) = qFrame(11, 29) {
            intArrayOf(0x00, 0x11, 0x22, 0x33, 0x44, 0x55, type).copyInto(this, 5)
            this[14] = 1; this[15] = 0x2C; this[18] = 1; this[21] = 2; this[24] = 3; this[27] = 5
        }
        base.solveDataResult(reply(0x42))
        assertEquals(DeviceInfo("00:11:22:33:44:55", "Bluetooth", 300, 1, 2, 3, 5), recorder.arg("onResponseWBPReadDeviceInfo"))
        // A type other than 0x42 is expected to come out as its decimal value, so 0x55 gives "85".
        base.solveDataResult(reply(0x55))
        assertEquals("85", (recorder.arg("onResponseWBPReadDeviceInfo") as DeviceInfo).connectType)
    }

    @Test
    fun readDeviceTime() {
        assertEquals("4DFF020C5A", hex(wbp.readDeviceTime()))
        // The time fields start at byte 5, one byte past the header.
        wbp.solveDataResult(qFrame(12, 12) { intArrayOf(24, 12, 15, 10, 20, 30).copyInto(this, 5) })
        assertEquals(DeviceTime(24, 12, 15, 10, 20, 30), recorder.arg("onResponseWBPReadDeviceTime"))
    }

    @Test
    fun readUserIdAndVersionData() {
        assertEquals("4DFF020D5B", hex(base.readWBPUserIDAndVersionData()))
        base.solveDataResult(version)
        // 24, 3 and 5 are formatted as "2024/03/05", the four set bits of 0b1111 fill the boolean
        // flags, 33 gives 3.3f, and 12 with 5 gives "V1.2.5" by splitting 12 into tens and units.
        assertEquals(UserIDAndVersionData(1, "b1001000000", "WBP", "2024/03/05", 1, 250, true, true, true,
            "WBPHomeA", 3.3f, "V1.2.5", 1, 0), recorder.arg("onResponseWBPReadUserAndVersionData"))
        // a plain version read sends no follow-up
        assertEquals(listOf("onResponseWBPReadUserAndVersionData"), recorder.names())
        // a one-digit byte 57 is the minor part
        base.solveDataResult(Protocols.withCS(version.dropLast(1).toMutableList().also { it[57] = 7 }))
        // With 7 the tens digit is 0, which gives "V0.7.5".
        assertEquals("V0.7.5", (recorder.arg("onResponseWBPReadUserAndVersionData") as UserIDAndVersionData).p_id)
    }

    @Test
    fun readSerialNumberAndDisconnect() {
        // Checksum: 0x4D+0xFF+0x03+0x0F+0x00 = 0x15E.
        assertEquals("4DFF030F005E", hex(base.readWBPSN()))
        base.solveDataResult(qFrame(15, 26) { put(5, "WBP00000000000000001") })
        assertEquals("WBP00000000000000001", recorder.arg("onResponseWBPReadSN"))
        assertEquals("4DFF020452", hex(base.disconnectWBPBluetooth()))
    }

    @Test
    fun nacks() {
        base.readWBPUsualModeHistory()
        // Status 0x91 is expected to become a message that names the pending command 0 set by the
        // read above.
        base.solveDataResult(qFrame(0, 6) { this[4] = 0x91 })
        assertEquals("cmd 0: memory bank is blank!", recorder.arg("onResponseWBPNack"))
        // A hand-built frame with 0x91 in byte 3 is expected to give the plain "nack" text.
        // Checksum: 0x4D+0x51+0x02+0x91 = 0x131.
        base.solveDataResult(Protocols.bytes(0x4D, 0x51, 0x02, 0x91, 0x31))
        assertEquals("nack", recorder.arg("onResponseWBPNack"))
        // Building the request records nothing, so only the two nack replies are counted.
        assertEquals(2, recorder.calls.size)
    }
}
