/*
 * Checks the 3G, 4G and 5G blood pressure protocols, both as BaseProtocol built from a type text
 * and as BPMProtocol built from a generation number. Each test compares a command's bytes, feeds
 * reply frames to solveDataResult, and reads the latest arguments the recorder holds for a
 * callback. Reads that need the user first return the version read and later emit their real
 * command through onWriteCommand, so the version frames below are fed before those replies.
 * Indices inside mFrame blocks count from the frame's first byte, so index 4 is the first byte
 * after the header.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import com.evtalia.nordic_sdk.Method
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.hex
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.mFrame
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.put
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.CurrentAndMData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DRecordBPM
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DeviceInfo
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DeviceTime
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.User
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.VersionData
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BPMProtocolTest {
    private val recorder = Protocols.Recorder()
    /**
     * Both builders share one recorder, so a test can build several protocols and still read all
     * their callbacks in one log.
     */
    private fun base(type: String) =
        Protocols.build<BaseProtocol>(type, recorder.listener<BaseProtocol.OnDataResponseListener>())
    private fun bpm(protocol: Int) =
        Protocols.build<BPMProtocol>(protocol, recorder.listener<BPMProtocol.OnDataResponseListener>())

    /**
     * In the 3G layout an 11-character id starts at 6, the age is at 17 and the version text
     * starts at 18. The date, users, memory, option bits and battery in tenths follow, and 31
     * gives 3.1.
     */
    private val version3G = mFrame(0x31, 29) {
        this[4] = 5; this[5] = 1; put(6, "ABC12300000"); this[17] = 40; put(18, "K3G")
        this[21] = 24; this[22] = 3; this[23] = 5; this[24] = 2; this[25] = 60; this[26] = 0b101; this[27] = 31
    }
    /**
     * 4G reports user 2, so the id and age come from the second slot at 27 and 47. 120 at 55 is
     * maxMemory, and 30 at 57 gives battery 3.0.
     */
    private val version4G = mFrame(0x3A, 63) {
        this[4] = 5; this[5] = 2; put(27, "USER2000000000000000"); this[47] = 50; put(48, "y4g")
        this[51] = 25; this[52] = 1; this[53] = 2; this[54] = 2; this[55] = 120; this[56] = 0b01010000
        this[57] = 30; this[58] = 0; this[59] = 14; this[60] = 1; this[61] = 1
    }
    /**
     * In 5G, user 1's slot is at 6 and 26. 0x0E, 0x42 at 63, read high byte first, give 3650,
     * which becomes deviceAmbientT 36.5.
     */
    private val version5G = mFrame(0x3B, 66) {
        this[4] = 5; this[5] = 1; put(6, "U1000000000000000000"); this[26] = 30; put(48, "k5g")
        this[51] = 26; this[52] = 12; this[53] = 31; this[54] = 2; this[55] = 200; this[56] = 0b00010000
        this[57] = 29; this[58] = 2; this[59] = 5; this[60] = 2; this[61] = 0; this[62] = 1; this[63] = 0x0E; this[64] = 0x42
    }

    @Test
    fun readUserAndVersionData3G4G5G() {
        val base3 = base("3G")
        // All three generations use this same version-read command.
        assertEquals("4DFF00020553", hex(base3.readBPMUserAndVersionData()))
        base3.solveDataResult(version3G)
        assertEquals(listOf(User(1, "ABC12300000", 40), VersionData(
            version = "K3G", vYear = 2024, vMonth = 3, vDate = 5, maxUser = 2, maxMemory = 60,
            mamGeneral = true, afib = false, ihb = true, battery = 3.1f
        )), recorder.args("onResponseBPMReadUserAndVersionData"))
        val base4 = base("4G")
        base4.readBPMUserAndVersionData()
        base4.solveDataResult(version4G)
        // 4G upper-cases the version text, so y4g becomes Y4G, while 5G keeps k5g. The year byte
        // 25 becomes 2025.
        assertEquals(listOf(User(2, "USER2000000000000000", 50), VersionData(
            firmVersion = "V1.0.13", version = "Y4G", vYear = 2025, vMonth = 1, vDate = 2, maxUser = 2,
            maxMemory = 120, option_tubeless = true, option_g_sensor = false, apcGerneralAfib = true,
            option_isArm = false, mamGeneral = false, afib = false, ihb = false, battery = 3.0f,
            premierSetting = "Display IHB", currentMode = 1
        )), recorder.args("onResponseBPMReadUserAndVersionData"))
        val base5 = base("5G")
        base5.readBPMUserAndVersionData()
        base5.solveDataResult(version5G)
        assertEquals(listOf(User(1, "U1000000000000000000", 30), VersionData(
            firmVersion = "V0.2.05", version = "k5g", vYear = 2026, vMonth = 12, vDate = 31, maxUser = 2,
            maxMemory = 200, option_ambientT = true, apcGerneralAfib = false, mamGeneral = false,
            afib = false, ihb = false, battery = 2.9f, premierSetting = "Display PAD", currentMode = 0,
            pulseAmpType = 1, deviceAmbientT = 36.5f
        )), recorder.args("onResponseBPMReadUserAndVersionData"))
    }

    @Test
    fun readHistoryParksBehindTheVersionRead4G() {
        val base = base("4G")
        // With no user known yet, the history read returns the version read first.
        assertEquals("4DFF00020553", hex(base.readBPMHistoryOrCurrentDataAndSyncTiming()))
        base.solveDataResult(version4G)
        // Once the version reply arrives, the history command is handed to onWriteCommand with the
        // label "read history".
        assertEquals(listOf("4DFF0009000000000000000257", "read history"),
            recorder.args("onWriteCommand").let { listOf(hex(it[0] as ByteArray), it[1]) })
        base.solveDataResult(mFrame(0x3A, 63) {
            // Bytes 5 to 9 fill the first five DRecordBPM values in order.
            this[4] = 0; this[5] = 1; this[6] = 2; this[7] = 3; this[8] = 2; this[9] = 0
            // Records are 10 bytes long and start at 42. The ninth byte, 0b11011000, yields
            // mamState 3, result true, cuffMode 1 and afib true, while 0 clears them all.
            intArrayOf(120, 80, 70, 24, 6, 15, 8, 30, 0b11011000).copyInto(this, 42)
            intArrayOf(130, 85, 72, 24, 6, 16, 9, 45, 0).copyInto(this, 52)
        })
        assertEquals(DRecordBPM(1, 2, 3, 2, 0, cList = listOf(
            CurrentAndMData(120, 80, 70, date = 15, hour = 8, month = 6, minute = 30, mamState = 3, result = true,
                year = 2024, cuffMode = 1, afibResult = true, ihbResult = false, isSingle = false),
            CurrentAndMData(130, 85, 72, date = 16, hour = 9, month = 6, minute = 45, mamState = 0, result = false,
                year = 2024, cuffMode = 0, afibResult = false, ihbResult = false, isSingle = false)
        )), recorder.arg("onResponseBPMReadHistory"))
        // the history reply forgets the user, so the next read asks for the version again
        assertEquals("4DFF00020553", hex(base.readBPMHistoryOrCurrentDataAndSyncTiming()))
    }

    @Test
    fun readHistory3GSyncsTimeAndReadsPackedRecords() {
        val base = base("3G")
        base.readBPMHistoryOrCurrentDataAndSyncTiming()
        base.solveDataResult(version3G)
        val command = (recorder.arg("onWriteCommand") as ByteArray).toList()
        // The prefix is fixed and the time bytes come from the clock, so byte 5 is checked against
        // the current year minus 2000 and the rest only through the checksum.
        assertEquals("4DFF000800", hex(command.subList(0, 5)))
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, command[5].toInt())
        assertTrue(Method.checkCS(command))
        base.solveDataResult(mFrame(0x31, 41) {
            this[5] = 1; this[6] = 1; this[7] = 1; this[8] = 1; this[9] = 0
            // 3G records are seven bytes starting at 33: the three readings, then four packed
            // bytes that together carry the date, time, year and flags.
            intArrayOf(118, 76, 66, 0x8F, 0x48, 30, 0x98).copyInto(this, 33)
        })
        assertEquals(listOf(CurrentAndMData(118, 76, 66, 15, 8, 6, 30, 1, false, 2024, 2, isSingle = true)),
            (recorder.arg("onResponseBPMReadHistory") as DRecordBPM).cList)
    }

    @Test
    fun readHistory5GRecords() {
        val base = base("5G")
        base.readBPMHistoryOrCurrentDataAndSyncTiming()
        base.solveDataResult(version5G)
        base.solveDataResult(mFrame(0x3B, 60) {
            // 5G records are 16 bytes: the 4G-style nine bytes and a zero, then recovery 5 at 52
            // and fall 1 at 53. After those come 0x0E, 0x42 for 36.5 and 0x01, 0x2C for
            // pulseAmplitude 300, both read high byte first.
            intArrayOf(125, 82, 75, 25, 1, 2, 3, 4, 0b01100000, 0, 5, 1, 0x0E, 0x42, 0x01, 0x2C).copyInto(this, 42)
        })
        assertEquals(listOf(CurrentAndMData(125, 82, 75, date = 2, hour = 3, month = 1, minute = 4, mamState = 0,
            result = true, year = 2025, cuffMode = 0, afibResult = true, ihbResult = true, isSingle = false,
            fall = 1, recovery = 5, temperature = 36.5f, pulseAmplitude = 300)),
            (recorder.arg("onResponseBPMReadHistory") as DRecordBPM).cList)
    }

    @Test
    fun readLastData() {
        val bpm = bpm(4)
        assertEquals("4DFF00020755", hex(bpm.readLastData()))
        bpm.solveDataResult(mFrame(0x3A, 22) {
            // Bytes 5 to 9 become the first five callback arguments and the record starts at 12.
            // The flag byte 0b10001000 gives cuffMode 1 and deviceMode 1.
            this[4] = 7; this[5] = 1; this[6] = 0; this[7] = 5; this[8] = 1; this[9] = 0
            intArrayOf(121, 81, 71, 24, 7, 4, 9, 10, 0b10001000).copyInto(this, 12)
        })
        assertEquals(listOf(1, 0, 5, 1, 0, CurrentAndMData(121, 81, 71, date = 4, hour = 9, month = 7, minute = 10,
            year = 2024, cuffMode = 1, afibResult = false, ihbResult = false, deviceMode = 1)),
            recorder.args("onResponseBPMReadLastData"))
        // A 0x81 reply to the last-data read gives six nulls rather than a record.
        bpm.solveDataResult(mFrame(0x3A, 0x81))
        assertEquals(listOf(null, null, null, null, null, null), recorder.args("onResponseBPMReadLastData"))
        val bpm3 = bpm(3)
        bpm3.readLastData()
        // The 3G last-data record uses the packed layout at 12 and sets no isSingle.
        bpm3.solveDataResult(mFrame(0x31, 20) {
            this[4] = 7; this[5] = 1; this[6] = 1; this[7] = 0
            intArrayOf(118, 76, 66, 0x8F, 0x48, 30, 0x98).copyInto(this, 12)
        })
        assertEquals(CurrentAndMData(118, 76, 66, 15, 8, 6, 30, 1, false, 2024),
            recorder.args("onResponseBPMReadLastData")[5])
    }

    @Test
    fun readDeviceInfo() {
        val base = base("4G")
        assertEquals("4DFF00020B59", hex(base.readBPMDeviceInfo()))
        base.solveDataResult(mFrame(0x3A, 30) {
            this[4] = 0x0B; intArrayOf(0x00, 0x11, 0x22, 0x33, 0x44, 0xAB, 'B'.code).copyInto(this, 6)
            // Bytes 6 to 11 form the colon-separated address, and byte 12 gives "Bluetooth". 0x01,
            // 0x2C give 300, read high byte first, and the remaining four values sit three bytes
            // apart at 19, 22, 25 and 28.
            this[15] = 1; this[16] = 0x2C; this[19] = 1; this[22] = 2; this[25] = 3; this[28] = 5
        })
        assertEquals(DeviceInfo("00:11:22:33:44:AB", "Bluetooth", 300, 1, 2, 3, 5),
            recorder.arg("onResponseBPMReadDeviceInfo"))
    }

    @Test
    fun readDeviceTime() {
        val bpm = bpm(5)
        assertEquals("4DFF00020C5A", hex(bpm.readDeviceTime()))
        bpm.solveDataResult(mFrame(0x3B, 13) {
            // From byte 4 come command 0x0C, a flag read as true, then year 24 as 2024, month,
            // day, hour, minute and second.
            intArrayOf(0x0C, 1, 24, 12, 15, 10, 20, 30).copyInto(this, 4)
        })
        assertEquals(DeviceTime(true, 2024, 12, 15, 10, 20, 30), recorder.arg("onResponseBPMReadDeviceTime"))
    }

    @Test
    fun writeDeviceTime() {
        val base = base("4G")
        val command = base.writeBPMDeviceTime().toList()
        assertEquals("4DFF00080D", hex(command.subList(0, 5)))
        // As in the 3G sync, the clock fixes byte 5, so only that byte is compared with the
        // current year minus 2000.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, command[5].toInt())
        assertTrue(Method.checkCS(command))
        // 0x81 acknowledges the write as true, while 0x80 in the clear test gives false.
        base.solveDataResult(mFrame(0x3A, 0x81))
        assertEquals(true, recorder.arg("onResponseBPMWriteDeviceTime"))
    }

    @Test
    fun writeUserIdAndAge() {
        val base = base("4G")
        assertEquals("4DFF00020553", hex(base.writeBPMUserData("JOHN", 35)))
        base.solveDataResult(version4G)
        // Length 0x18 = 24 counts command 06, user 02 from the version reply, the id padded with
        // '0' to 20 characters, age 35 = 0x23, and the checksum.
        assertEquals("4DFF00180602" + hex("JOHN0000000000000000".toByteArray()) + "23" + "BE",
            hex(recorder.arg("onWriteCommand") as ByteArray))
        base.solveDataResult(mFrame(0x3A, 0x81))
        assertEquals(true, recorder.arg("onResponseBPMWriteUser"))
    }

    @Test
    fun clearAllHistoryAndTheAcknowledgementRule() {
        val base = base("4G")
        base.clearBPMAllHistory()
        base.solveDataResult(version4G)
        // Clearing also waits for the user: 03 is the command and 02 is the user from the 4G
        // version frame.
        assertEquals("4DFF0003030254", hex(recorder.arg("onWriteCommand") as ByteArray))
        base.solveDataResult(mFrame(0x3A, 0x80))
        assertEquals(false, recorder.arg("onResponseBPMClearHistory"))
        val calls = recorder.calls.size
        // a wrong checksum, or a length that disagrees with the size, gives no callback
        base.solveDataResult(listOf(0x4D, 0x3A, 0x00, 0x02, 0x81, 0x00).map { it.toByte() })
        base.solveDataResult(mFrame(0x3A, 0x81).dropLast(1) + 0x00.toByte() + 0x43.toByte())
        assertEquals(calls, recorder.calls.size)
    }

    @Test
    fun clearLastDataAndCheckTransmitOk() {
        val bpm5 = bpm(5)
        // 5G clear-last and 3G transmit check are each a one-byte command whose 0x81 reply means
        // true.
        assertEquals("4DFF00020856", hex(bpm5.clearLastData()))
        bpm5.solveDataResult(mFrame(0x3B, 0x81))
        assertEquals(true, recorder.arg("onResponseBPMClearLastData"))
        val bpm3 = bpm(3)
        assertEquals("4DFF00020E5C", hex(bpm3.checkTransmitOk()))
        bpm3.solveDataResult(mFrame(0x31, 0x81))
        assertEquals(true, recorder.arg("onResponseBPMCheckTransmitOk"))
    }

    @Test
    fun readSerialNumber3GDecimal4GText() {
        val base3 = base("3G")
        assertEquals("4DFF00030F005E", hex(base3.readSN()))
        base3.solveDataResult(mFrame(0x31, 27) { this[4] = 0x0F; this[6] = 1; this[7] = 2; this[8] = 12 })
        // 3G gives the serial as bytes written in decimal, so 1, 2 and 12 make "1212", and the
        // zero bytes after them add the trailing zeros.
        assertEquals("1212" + "0".repeat(17), recorder.arg("onResponseBPMReadSN"))
        val base4 = base("4G")
        base4.readSN()
        base4.solveDataResult(mFrame(0x3A, 27) { this[4] = 0x0F; put(6, "SN4G0000000000000001") })
        // 4G sends the serial as plain text.
        assertEquals("SN4G0000000000000001", recorder.arg("onResponseBPMReadSN"))
    }

    @Test
    fun disconnectAnd4GNack() {
        assertEquals("4DFF00020452", hex(base("4G").disconnectBPM()))
        val bpm = bpm(4)
        bpm.readDeviceInfo()
        // After readDeviceInfo, a 0x91 reply goes to onResponseBPMNack alone, with no device info
        // callback.
        bpm.solveDataResult(Protocols.bytes(0x4D, 0x3A, 0x00, 0x02, 0x91, 0x1A))
        assertEquals(listOf("onResponseBPMNack"), recorder.names())
    }
}
