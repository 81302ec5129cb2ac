/*
 * Checks BGMProtocol's two frame families: short frames of head byte, total size, body and
 * checksum, and the longer pcl frames of the BGM700 calls. Each test compares a command's hex,
 * feeds a reply to solveDataResult, and reads the callback arguments the recorder logged.
 * Unsolicited replies also make the protocol ask for an acknowledgement through onWriteCommand.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.bytes
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.hex
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.withCS
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm.BGM700Data
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm.BGM700Function
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm.BleStatus
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm.Date
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bgm.MeterData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BGMProtocolTest {
    private val recorder = Protocols.Recorder()
    private val bgm = Protocols.build<BGMProtocol>(recorder.listener<BGMProtocol.OnDataResponseListener>())

    /** head, total size, the rest, checksum */
    private fun frame(head: Int, vararg rest: Int) = withCS(bytes(head, rest.size + 3, *rest))
    /**
     * Starts from the four-byte pcl prefix and leaves every other byte zero unless set. No
     * checksum is added, and size alone fixes the frame length.
     */
    private fun pcl(size: Int, set: IntArray.() -> Unit) =
        bytes(*IntArray(size).apply { intArrayOf(0x24, 0x50, 0x43, 0x4C).copyInto(this); set() })

    // 2024 high flag, June before meal with BLE, day 5 at 19:10, 120
    private val record = intArrayOf(0x98, 0x63, 0x65, 0x2A, 0x78, 0x00)
    /**
     * The value expected from record, both for the one-record read and for an unsolicited upload.
     */
    private val meterData = MeterData(1, 0, 2024, 6, 0, "01", 1, 19, 5, 10, 120)

    @Test
    fun deviceNameFirmwareVersionAndBleStatus() {
        assertEquals("910527" + "01BE", hex(bgm.getDeviceName()))
        bgm.solveDataResult(frame(0x92, 0x11, 0x01, *"BGM-001".map { it.code }.toIntArray()))
        // Status 0x11 becomes "success", and the 0x01 after it is passed on as the next argument.
        assertEquals(listOf("success", 1, "BGM-001"), recorder.args("onResponseBLEDeviceName"))
        assertEquals("91052702BF", hex(bgm.getFirmwareVersion()))
        bgm.solveDataResult(frame(0x92, 0x05, 0x00, *"V1.02".map { it.code }.toIntArray()))
        // Status 0x05 becomes "error: 5".
        assertEquals(listOf("error: 5", 0, "V1.02"), recorder.args("onResponseBLEFirmwareVersion"))
        assertEquals("91052720DD", hex(bgm.gettingBLEStatus()))
        bgm.solveDataResult(frame(0x92, 0x11, 0x01, 0b101))
        // Each of the three low bits of 0b101 becomes one field.
        assertEquals(listOf("success", BleStatus(1, 0, 1)), recorder.args("onResponseGettingBLEStatus"))
    }

    @Test
    fun oneMeterRecordAndRecordCount() {
        assertEquals("91072735" + "17010C", hex(bgm.transmissionOneMeterData(123)))
        bgm.solveDataResult(frame(0x93, 0x11, 0x00, 0x7B, *record))
        // The reply echoes index 0x7B = 123 before the six record bytes, and the count argument
        // stays null.
        assertEquals(listOf("success", 123, null, meterData), recorder.args("onResponseTransmissionOneMeterData"))
        bgm.transmissionOneMeterData(0)
        bgm.solveDataResult(frame(0x93, 0x11, 0x00, 0x00, 0x2C, 0x01))
        // Index 0 asks for the record count instead: 0x2C, 0x01, read low byte first, give 300,
        // and the record is null.
        assertEquals(listOf("success", 0, 300, null), recorder.args("onResponseTransmissionOneMeterData"))
    }

    @Test
    fun powerOffDeviceTimeAndCommunicationMode() {
        assertEquals("9106263601F4", hex(bgm.blePowerOff()))
        bgm.solveDataResult(frame(0x93, 0x11, 0x36))
        assertEquals(listOf("success"), recorder.args("onResponseBLEPowerOff"))
        assertEquals("9105274502", hex(bgm.getDeviceTime()))
        bgm.solveDataResult(frame(0x93, 0x11, 24, 12, 15, 10, 20))
        // The year byte 24 comes back as 2024.
        assertEquals(listOf("success", Date(2024, 12, 15, 10, 20)), recorder.args("onResponseReadDeviceTime"))
        assertEquals("91051101A8", hex(bgm.selectCommunicationMode(1)))
        bgm.solveDataResult(frame(0x93, 0x11, 0x53))
        assertEquals(true, recorder.arg("onResponseCommunicationMode"))
    }

    @Test
    fun meterUploadAndTransferCompleteWithTheirAcks() {
        bgm.solveDataResult(frame(0x93, 0x11, 0x50, *record))
        assertEquals(meterData, recorder.arg("onResponseUploadMeterData"))
        // The upload is acknowledged by a named command handed to onWriteCommand, which the app
        // has to write itself.
        assertEquals(listOf("UPLOAD_METER_DATA", "910527500D"),
            recorder.args("onWriteCommand").let { listOf(it[0], hex(it[1] as ByteArray)) })
        bgm.solveDataResult(frame(0x93, 0x11, 0x52, 0x01))
        assertEquals(true, recorder.arg("onResponseMeterDataTransmittedCompletely"))
        assertEquals(listOf("METER_DATA_TRANSMISSION_STATUS", "910411A6"),
            recorder.args("onWriteCommand").let { listOf(it[0], hex(it[1] as ByteArray)) })
    }

    @Test
    fun badChecksumOrLengthGivesNoCallback() {
        bgm.getDeviceName()
        val good = frame(0x92, 0x11, 0x01, *"BGM-001".map { it.code }.toIntArray())
        // Swapping the checksum for 0x00 breaks it. The next line keeps the checksum but adds a
        // byte the size byte does not count.
        bgm.solveDataResult(good.dropLast(1) + 0x00.toByte())
        bgm.solveDataResult(good + 0x00.toByte())
        // A pcl frame that is only the prefix is ignored as well.
        bgm.solveDataResult(pcl(4) {})
        // getDeviceName left a command waiting, yet none of the three bad replies reached a
        // callback.
        assertEquals(emptyList<String>(), recorder.names())
    }

    @Test
    fun bgm700FunctionTotalsAndDownloads() {
        assertEquals("2450434C300000000000" + "0F", hex(bgm.checkBGM700Function()))
        bgm.solveDataResult(pcl(7) { this[4] = 0x30; this[6] = 0b11001001 })
        // Seven flags come from the single byte at index 6.
        assertEquals(BGM700Function(true, true, false, true, false, true, true), recorder.arg("onResponseCheckBGM700Function"))

        assertEquals("2450434CA1001100000091", hex(bgm.checkBGM700BGMTotal()))
        assertEquals("2450434CA3001100000093", hex(bgm.checkBGM700UricAcidTotal()))
        assertEquals("2450434CA5001100000095", hex(bgm.checkBGM700CholesterolTotal()))
        for ((command, callback) in listOf(0xA1 to "onResponseCheckBGM700BGMTotal",
            0xA3 to "onResponseCheckBGM700UricAcidTotal", 0xA5 to "onResponseCheckBGM700CholesterolTotal")) {
            // The byte at index 4 picks the callback, and the total is bytes 10 and 11 read low
            // byte first, so 0x2C, 0x01 give 300.
            bgm.solveDataResult(pcl(12) { this[4] = command; this[10] = 0x2C; this[11] = 0x01 })
            assertEquals(300, recorder.arg(callback))
        }

        assertEquals("2450434CA2001100000092", hex(bgm.downloadBGM700Data()))
        assertEquals("2450434CA4001100000094", hex(bgm.downloadBGM700UricAcid()))
        assertEquals("2450434CA6001100000096", hex(bgm.downloadBGM700Cholesterol()))
        val expected = BGM700Data(1, 2024, 6, 15, 10, 20, 30, 120, 16, 7, 2.5f, 5, 123.45f, 1, "Blood", "Before meal")
        for ((command, callback) in listOf(0xA2 to "onResponseDownloadBGM700BGM",
            0xA4 to "onResponseDownloadBGM700UricAcid", 0xA6 to "onResponseDownloadBGM700Cholesterol")) {
            bgm.solveDataResult(pcl(28) {
                this[4] = command; this[10] = 1
                // One record layout serves all three downloads. The 120 sits in bytes 16 and 17
                // low byte first, and 0x39, 0x30 at 24 and 25 give 12345, which matches the
                // expected 123.45.
                intArrayOf(0xF8, 0x29, 0x45, 0x79, 120, 0, 16, 0, 7, 0, 0x05, 0x7D, 0x39, 0x30, 1, 0x20).copyInto(this, 12)
            })
            assertEquals(expected, recorder.arg(callback))
        }
    }
}
