/*
 * Checks BluetoothScanner against a MeterStandIn advertiser: which names are reported and with
 * what DeviceType, the scan states around a single result, and the adapter on and off reports.
 */
package com.evtalia.nordic_sdk.bluetooth

import android.os.Looper
import com.evtalia.nordic_sdk.bluetooth.data.ConnectState
import com.evtalia.nordic_sdk.bluetooth.data.DeviceType
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.MeterStandIn

@RunWith(RobolectricTestRunner::class)
class BluetoothScannerTest {
    private val recorder = Protocols.Recorder()
    private val scanner = BluetoothScanner(RuntimeEnvironment.getApplication(), recorder.listener())

    /**
     * Clears the log, starts a scan, advertises, runs 3 s of looper time, and returns the first
     * scan result's arguments, or null when none came.
     */
    private fun scan(meter: MeterStandIn): List<Any?>? {
        recorder.calls.clear()
        scanner.startScan()
        meter.advertise()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return recorder.calls.firstOrNull { it.first == "onScanResult" }?.second
    }

    @Test
    fun aMappedNameIsReportedOnceWithItsTypeThenTheScanStops() {
        val meter = MeterStandIn("BPM4G")
        assertEquals(listOf(meter.device, "BPM4G", DeviceType.MLC_BPM4G, meter.device.address), scan(meter))
        // One reported device ends the scan, with StopScan and ScanFinished following the single
        // onScanResult.
        assertEquals(listOf(ConnectState.StartScan, "onScanResult", ConnectState.StopScan, ConnectState.ScanFinished),
            recorder.calls.map { if (it.first == "onConnectionState") it.second[0] else it.first })
    }

    @Test
    fun beneCheckAndWB100NAreReportedAndAnUnmappedNameIsNot() {
        assertEquals(DeviceType.MLC_BGM, scan(MeterStandIn("BeneCheck-1234", address = "C0:FF:EE:00:00:02"))!![2])
        val wb100n = scan(MeterStandIn("WB100N", address = "C0:FF:EE:00:00:03"))!!
        // WB100N is reported, but with a null DeviceType.
        assertEquals(listOf("WB100N", null), wb100n.subList(1, 3))
        // A name with no mapping gives no result at all within the 3 s.
        assertEquals(null, scan(MeterStandIn("Unknown", address = "C0:FF:EE:00:00:04")))
    }

    @Test
    fun adapterTurningOffAndOnReachesTheListener() {
        MeterStandIn.switchAdapter(false)
        MeterStandIn.switchAdapter(true)
        shadowOf(Looper.getMainLooper()).idle()
        // Both adapter changes reach the listener, in order, once the looper idles.
        assertEquals(listOf(listOf(false), listOf(true)), recorder.calls.filter { it.first == "onBtStateChanged" }.map { it.second })
    }
}
