/*
 * Runs the SDK end to end against a MeterStandIn 4G blood pressure monitor under Robolectric. The
 * test method passes the licence check and hands the protocol to readMonitor. readMonitor queues
 * two reply frames, scans, connects, reads the user and version, then the history, and
 * disconnects. Control moves only through callbacks: a scan result opens the connection,
 * DeviceReady writes the first command, each received frame goes to protocol.solveDataResult, and
 * the data listener writes the next command or disconnects. The locals connection, history and
 * done are shared by those callbacks and the polling loop, which drives the main looper until done
 * is set.
 */
package com.evtalia.nordic_sdk.example

import android.bluetooth.BluetoothDevice
import android.os.Looper
import com.evtalia.nordic_sdk.bluetooth.BluetoothConnection
import com.evtalia.nordic_sdk.bluetooth.BluetoothScanner
import com.evtalia.nordic_sdk.bluetooth.OnIMBluetoothLEListener
import com.evtalia.nordic_sdk.bluetooth.data.ConnectState
import com.evtalia.nordic_sdk.bluetooth.data.DeviceType
import com.evtalia.nordic_sdk.protocol.protocol_code.BaseProtocol
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DRecordBPM
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.DeviceInfo
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.User
import com.evtalia.nordic_sdk.protocol.protocol_code.data.bpm.VersionData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.DRecordPFM
import com.evtalia.nordic_sdk.protocol.protocol_code.data.pfm.UserIdAndVersionData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.spo2.Spo2Data
import com.evtalia.nordic_sdk.protocol.protocol_code.data.thermo.ThermoMeasureData
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordDiagnostic
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DRecordUsual
import com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.UserIDAndVersionData
import java.time.Duration
import no.nordicsemi.android.ble.data.Data
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.MeterStandIn
import standin.StandInGatt

/**
 * One short run of the SDK as an app uses it, under Robolectric, with the 4G monitor of stubs/
 * standing in for a device: `mvn -q test -Pexample -Dsdkid=<your SDK id>`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInGatt::class])
class Example {
    @Test
    fun run() {
        // A null protocol is the refused case, and nothing Bluetooth is set up before this check
        // passes.
        val protocol = BaseProtocol.getInstance(System.getProperty("sdkid").orEmpty(), "4G")
        if (protocol == null) {
            println("The SDK id was refused by the licence check (give yours with -Dsdkid=...): stopping.")
            return
        }
        // readMonitor accepts any built protocol, so ExampleTest can run the same path without the
        // licence check.
        readMonitor(protocol)
    }
}

/** The measurements on the stand-in monitor: systolic, diastolic, pulse, year, month, date, hour, minute. */
val measurements = listOf(
    intArrayOf(118, 76, 64, 2024, 6, 14, 7, 45),
    intArrayOf(124, 81, 70, 2024, 6, 15, 21, 10),
)

/** A 4G reply frame: 'M', ':', the length, the body from byte 4 on, the checksum. */
private fun frame(body: IntArray): ByteArray {
    // The two length bytes are high byte first and count the body plus the checksum byte. The
    // 59-byte version body gives 60, written as 0x00 0x3C, and body byte i becomes frame byte i +
    // 4.
    val bytes = byteArrayOf(0x4D, 0x3A, (body.size + 1 shr 8).toByte(), (body.size + 1).toByte()) +
            ByteArray(body.size) { body[it].toByte() }
    // The checksum is the low byte of the sum of every earlier byte, header included, which is the
    // rule Method.checkCS checks. For 4D FF 00 02 05 the sum ends in 0x53.
    return bytes + bytes.sum().toByte()
}

/** The app's part after the licence check: find the monitor, connect, read its user and history. */
fun readMonitor(protocol: BaseProtocol): DRecordBPM? {
    val meter = MeterStandIn("BPM4G")
    // user 1 with its id and age, then the version text, its date, users, memory, options, battery
    meter.replies += frame(IntArray(59).apply {
        // With the four-byte shift, the id fills frame bytes 6 to 25, the age is byte 26, the
        // version text starts at 48 and the seven-byte run at 51. These are the offsets the 4G
        // frame in BPMProtocolTest uses, and body[0] = 5 repeats the command byte of the version
        // read 4DFF00020553.
        this[0] = 5; this[1] = 1; "EXAMPLE0000000000000".forEachIndexed { i, c -> this[2 + i] = c.code }; this[22] = 45
        "BP4".forEachIndexed { i, c -> this[44 + i] = c.code }; intArrayOf(24, 6, 1, 2, 100, 0, 30).copyInto(this, 47)
    })
    // the history: mode, count, user, then a 10-byte record each
    meter.replies += frame(IntArray(38 + 10 * measurements.size).apply {
        // These land on frame bytes 5, 6 and 8, among the five header bytes that fill DRecordBPM,
        // and record i starts at frame byte 42 + 10 * i.
        this[1] = 1; this[2] = measurements.size; this[4] = 1
        // Each record stores the year as an offset from 2000, so 2024 becomes 24. Its last two
        // bytes stay zero, so the flag fields come back cleared.
        measurements.forEachIndexed { i, m -> intArrayOf(m[0], m[1], m[2], m[3] - 2000, m[4], m[5], m[6], m[7]).copyInto(this, 38 + 10 * i) }
    })
    MeterStandIn.switchAdapter(true)
    val context = RuntimeEnvironment.getApplication()
    // Set in onScanResult before connect() is called, so the later callbacks can use it with !!.
    var connection: BluetoothConnection? = null
    var history: DRecordBPM? = null
    var done = false

    val bleListener = object : OnIMBluetoothLEListener {
        override fun onScanResult(device: BluetoothDevice, deviceName: String, deviceType: DeviceType?, macAddress: String?) {
            println("Found $deviceName ($deviceType) at $macAddress, connecting")
            // Passing this makes the connection report its states, frames and revisions to the
            // same listener the scanner reports to.
            connection = BluetoothConnection(context, device, this).also { it.connect() }
        }
        override fun onConnectionState(connectState: ConnectState) {
            println("Connection: $connectState")
            // DeviceReady follows Connected, as BluetoothConnectionTest shows, and this run sends
            // its first command, the version read, at that point.
            if (connectState == ConnectState.DeviceReady) connection!!.writeCommand(Data(protocol.readBPMUserAndVersionData()))
        }
        override fun onConnectionState(connectState: ConnectState, state: Int) {
            println("Connection: $connectState ($state)")
            // A disconnect reports through this overload together with a reason code, while
            // connecting and bonding report through the one-argument form. So done is set once the
            // history callback has disconnected.
            done = true
        }
        // Every reassembled frame goes to the protocol parser, which answers through the data
        // listener set below.
        override fun onReceivedBleDataResult(data: List<Byte>, head: Int?) = protocol.solveDataResult(data)
        override fun onResponseSWRevision(swRevision: String) {}
        override fun onResponseFWRevision(fwRevision: String) {}
        override fun onResponseHWRevision(hwRevision: String) {}
        override fun onBtStateChanged(isEnable: Boolean) {}
        override fun onResponseFailedMessage(msg: String) = println(msg)
    }
    protocol.setOnDataResponseListener(object : BaseProtocol.OnDataResponseListener {
        override fun onResponseBPMReadUserAndVersionData(user: User, versionData: VersionData) {
            println("$user\n$versionData")
            // The version reply has just given the protocol its user, so this call returns the
            // history command itself. When no user is known it returns the version read instead,
            // as the 4G history test shows.
            connection!!.writeCommand(Data(protocol.readBPMHistoryOrCurrentDataAndSyncTiming()))
        }
        override fun onResponseBPMReadHistory(dRecord: DRecordBPM?) {
            history = dRecord
            dRecord?.cList?.forEach { println("${it.year}-${it.month}-${it.date} ${it.hour}:${it.minute} ${it.sbp1}/${it.dbp1} mmHg, pulse ${it.pulse1}") }
            // The Nordic BLE library runs a request only once it is enqueued, and its completion
            // arrives at the two-argument onConnectionState.
            connection!!.disconnect().enqueue()
        }
        override fun onWriteCommand(byteArray: ByteArray?, nextCommand: String) {}
        override fun onResponseBPMClearHistory(isSuccess: Boolean) {}
        override fun onResponseBPMWriteUser(isSuccess: Boolean) {}
        override fun onResponseBPMReadDeviceInfo(deviceInfo: DeviceInfo) {}
        override fun onResponseBPMWriteDeviceTime(isSuccess: Boolean) {}
        override fun onResponseBPMReadSN(sn: String) {}
        override fun onResponsePFMReadUserAndVersionData(userIdAndVersionData: UserIdAndVersionData) {}
        override fun onResponsePFMReadHistory(dRecord: DRecordPFM?) {}
        override fun onResponsePFMWriteDeviceTime(isSuccess: Boolean) {}
        override fun onResponsePFMReadBestValue(bestValue: Int, highValue: Int) {}
        override fun onResponsePFMWriteBestValue(isSuccess: Boolean) {}
        override fun onResponsePFMClearHistory(isSuccess: Boolean) {}
        override fun onResponsePFMWriteUser(isSuccess: Boolean) {}
        override fun onResponsePFMReadSN(serialNumber: String?) {}
        override fun onResponseSpo2Data(spo2Data: Spo2Data) {}
        override fun onResponseThermoReadDeviceInfo(macAddress: String, workMode: Int, batteryVoltage: Float) {}
        override fun onResponseThermoUploadMeasureData(thermoMeasureData: ThermoMeasureData) {}
        override fun onResponseWBPReadUsualModeHistory(dRecordUsual: DRecordUsual) {}
        override fun onResponseWBPReadDiagnosticModeHistory(dRecordDiagnostic: DRecordDiagnostic) {}
        override fun onResponseWBPClearHistory(success: Boolean) {}
        override fun onResponseWBPWriteDeviceTime(success: Boolean) {}
        override fun onResponseWBPWriteUser(success: Boolean) {}
        override fun onResponseWBPReadDeviceInfo(deviceInfo: com.evtalia.nordic_sdk.protocol.protocol_code.data.wbp.DeviceInfo) {}
        override fun onResponseWBPReadUserAndVersionData(userIDAndVersionData: UserIDAndVersionData) {}
        override fun onResponseWBPReadSN(sn: String) {}
        override fun onResponseWBPNack(msg: String) {}
    })

    BluetoothScanner(context, bleListener).startScan()
    meter.advertise()
    // The main looper runs the SDK; the BLE library also times some steps in real time.
    for (step in 0 until 200) {
        if (done) break
        // Each step sleeps 25 ms of real time for the library's timers, then runs 100 ms of looper
        // time. The 200 steps therefore bound the run at about 5 s real and 20 s simulated.
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    // Null when the history callback never ran within the steps, or ran with a null record.
    return history
}
