/*
 * Checks the thermometer protocol reached through BaseProtocol built with "Thermo". Uploads arrive
 * as 'M' frames with head 0x41. Besides reporting parsed data, the protocol answers some uploads
 * by sending its own frames through the listener's onWriteCommand. The tests therefore check the
 * outgoing acks and handshakes as well as the parsed results. All calls go to one Recorder.
 */
package com.evtalia.nordic_sdk.protocol.protocol_code

import com.evtalia.nordic_sdk.Method
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.hex
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.mFrame
import com.evtalia.nordic_sdk.protocol.protocol_code.data.thermo.CalibrateParameter
import com.evtalia.nordic_sdk.protocol.protocol_code.data.thermo.ThermoMeasureData
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThermoProtocolTest {
    private val recorder = Protocols.Recorder()
    private val base = Protocols.build<BaseProtocol>("Thermo", recorder.listener<BaseProtocol.OnDataResponseListener>())

    /**
     * Collects every onWriteCommand call in order, as hex, so the test can count acks and check
     * what each one contains.
     */
    private fun written() = recorder.calls.filter { it.first == "onWriteCommand" }.map { hex(it.second[0] as ByteArray) }

    // battery 3.00, June 15th 08h, fever flag, year 24
    private fun upload(high: Int) = mFrame(0x41, 14) { intArrayOf(0xA0, 0x01, 0x2C, high, 0x42, 0x4F, 0x88, 0, 0x58).copyInto(this, 4) }

    @Test
    fun measurementUploadInMode0AndMode1WithItsAcks() {
        // 0x0E,0x42 = 0x0E42 = 3650 gives 36.5, and 0x01,0x2C = 300 gives the 3.0 battery value.
        base.solveDataResult(upload(0x0E))
        assertEquals(ThermoMeasureData(3.0f, 36.5f, 0, 0, 6, 15, 8, 0, 1, 0, 24), recorder.arg("onResponseThermoUploadMeasureData"))
        // The single upload leads to two identical acks. Checksum: 0x4D+0xFE+0x02+0x81 = 0x1CE.
        assertEquals(listOf("4DFE000281CE", "4DFE000281CE"), written())
        // 0x8E differs from 0x0E only in the top bit. The expected third field turns 1 while the
        // temperature stays 36.5, so the top bit is masked off before the value is read.
        base.solveDataResult(upload(0x8E))
        assertEquals(ThermoMeasureData(3.0f, 36.5f, 1, 0, 6, 15, 8, 0, 1, 0, 24), recorder.arg("onResponseThermoUploadMeasureData"))
    }

    @Test
    fun deviceInfoHandshakeSetsTimeOrEchoesTheMacInCalibration() {
        // Bytes 5 to 10 hold the MAC, the next byte is the mode, and 200 is expected to come out
        // as 3.0f.
        fun info(mode: Int) = mFrame(0x41, 14) { intArrayOf(0xA1, 0xA4, 0xC1, 0x38, 0x00, 0x11, 0x22, mode, 200).copyInto(this, 4) }
        base.solveDataResult(info(0))
        assertEquals(listOf("A4:C1:38:00:11:22", 0, 3.0f), recorder.args("onResponseThermoReadDeviceInfo"))
        // In mode 0 the device-info reply makes the protocol write a time-set frame. Its year byte
        // is the current year minus 2000, so the check follows the clock rather than a fixed
        // value.
        val time = recorder.arg("onWriteCommand") as ByteArray
        assertEquals("4DFE000801", hex(time.copyOf(5)))
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, time[5].toInt())
        assertTrue(Method.checkCS(time.toList()))
        base.solveDataResult(info(3))
        // In mode 3 the six MAC bytes follow 01 instead of the time. Checksum: the bytes add up to
        // 0x324, low byte 24.
        assertEquals("4DFE000801A4C138001122" + "24", hex(recorder.arg("onWriteCommand") as ByteArray))
    }

    @Test
    fun calibrationUploadWithItsAck() {
        val thermo = Protocols.build<ThermoProtocol>(recorder.listener<ThermoProtocol.OnDataResponseListener>())
        thermo.solveDataResult(mFrame(0x41, 22) {
            // The pairs are read high byte first: 0x012C = 300, 0x0064 = 100, 0x0D48 = 3400,
            // 0x0944 = 2372 and 0x00FA = 250. The zeros after that fill the second parameter.
            this[4] = 0xA2; intArrayOf(0x01, 0x2C, 0x00, 0x64, 0x0D, 0x48, 0x09, 0x44, 0x00, 0xFA).copyInto(this, 5)
        })
        assertEquals(listOf(CalibrateParameter(300, 100, 3400, 2372), CalibrateParameter(250, 0, 0, 0)),
            recorder.arg("onResponseUploadCalibrate"))
        // Only the calibration ack is written. Checksum: 0x4D+0xFE+0x02+0xA2 = 0x1EF.
        assertEquals(listOf("4DFE0002A2EF"), written())
    }
}
