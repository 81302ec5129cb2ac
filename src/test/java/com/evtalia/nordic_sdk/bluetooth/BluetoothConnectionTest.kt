/*
 * Drives BluetoothConnection against a MeterStandIn meter. It covers connect and disconnect
 * states, revision reads, reassembly of notifications into whole frames by their header, resends
 * of unanswered commands, and bonding. Each test connects through connect(), which turns the
 * adapter on and runs a second of mixed real and looper time, then reads the recorder's log of
 * listener calls.
 */
package com.evtalia.nordic_sdk.bluetooth

import android.os.Looper
import com.evtalia.nordic_sdk.bluetooth.data.ConnectState
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.bytes
import com.evtalia.nordic_sdk.protocol.protocol_code.Protocols.hex
import java.time.Duration
import java.util.UUID
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.observer.ConnectionObserver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.MeterStandIn
import standin.StandInGatt

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInGatt::class])
class BluetoothConnectionTest {
    private val recorder = Protocols.Recorder()
    private val versionRead = bytes(0x4D, 0xFF, 0x00, 0x02, 0x05, 0x53).toByteArray()

    /** The BLE library times some steps with a real Timer, so real time passes too. */
    private fun run(millis: Long) = repeat((millis / 50).toInt()) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun connect(meter: MeterStandIn): BluetoothConnection {
        MeterStandIn.switchAdapter(true)
        val connection = BluetoothConnection(RuntimeEnvironment.getApplication(), meter.device, recorder.listener())
        connection.connect()
        run(1000)
        return connection
    }

    /**
     * Each entry is that call's argument list: one state for most reports, or a state and a reason
     * for a disconnect.
     */
    private fun states() = recorder.calls.filter { it.first == "onConnectionState" }.map { it.second }
    /**
     * Pairs each frame's hex with the head value passed beside it.
     */
    private fun frames() = recorder.calls.filter { it.first == "onReceivedBleDataResult" }.map { hex(it.second[0] as List<Byte>) to it.second[1] }

    @Test
    fun connectWriteAndDisconnect() {
        val meter = MeterStandIn("BPM4G")
        val connection = connect(meter)
        assertEquals(listOf(listOf(ConnectState.Connected), listOf(ConnectState.DeviceReady)), states())
        connection.writeCommand(Data(versionRead))
        run(200)
        assertEquals(listOf(hex(versionRead)), meter.written.map { hex(it) })
        connection.disconnect().enqueue()
        run(200)
        assertEquals(listOf(ConnectState.Disconnect, ConnectionObserver.REASON_SUCCESS), states().last())
    }

    @Test
    fun revisionReadsReachTheListener() {
        connect(MeterStandIn("BPM4G"))
        assertEquals(listOf("SW-1", "FW-1", "HW-1"), listOf("onResponseSWRevision", "onResponseFWRevision", "onResponseHWRevision").map { recorder.arg(it) })
    }

    @Test
    fun framesAreReassembledByTheirHeader() {
        val meter = MeterStandIn("BPM4G")
        connect(meter)
        // With 10-byte notifications every frame below arrives in pieces. The expected result
        // shows each one rebuilt whole, with head 0x3A, 0x51, or 0 for the pcl frame.
        meter.packetSize = 10
        val m = Protocols.mFrame(0x3A, 0x0B, 1, 2, 3, 4, 5, 6, 7, 8, 9)
        meter.send(m.toByteArray())
        // 'MQ': length 0x110 from byte 2 and the high nibble of byte 3, so 0x113 bytes in all
        val mq = Protocols.qFrame(11, 0x113) {}
        meter.send(mq.toByteArray())
        val pcl = bytes(0x24, 0x50, 0x43, 0x4C, 0xA1, 0, 0x11, 0, 2, 0, 1, 2, 3)
        meter.send(pcl.toByteArray())
        run(200)
        assertEquals(listOf(hex(m) to 0x3A, hex(mq) to 0x51, hex(pcl) to 0), frames())
    }

    @Test
    fun oximeterNotificationsArePassedOnAsTheyCome() {
        val meter = MeterStandIn("SPO2", UUID.fromString("CDEACB80-5235-4C07-8846-93A37EE6B86D"))
        connect(meter)
        // A 4-byte packet size splits the eight bytes into two notifications, and each comes out
        // as its own frame with a null head.
        meter.packetSize = 4
        meter.send(bytes(0x81, 72, 98, 5, 0x81, 73, 97, 4).toByteArray())
        run(200)
        assertEquals(listOf("81486205" to null, "81496104" to null), frames())
    }

    @Test
    fun anUnansweredCommandIsWrittenAgainThenReportedAndANackResendsIt() {
        val meter = MeterStandIn("BPM4G")
        val connection = connect(meter)
        connection.writeCommand(Data(versionRead))
        run(200)
        // 1500 ms without an answer gives one resend, so two writes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        run(200)
        assertEquals(2, meter.written.size)
        // Three more waits reach four writes in all, followed by a failure report that names the
        // command's hex.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); run(100) }
        assertEquals(4, meter.written.size)
        assertEquals("retry failed. 4DFF00020553", recorder.arg("onResponseFailedMessage"))

        // This reply makes the connection write its last command once more, even after the failure
        // report.
        meter.send(bytes(0x4D, 0x51, 0x02, 0x91, 0x31).toByteArray())
        run(200)
        assertEquals(5, meter.written.size)
        assertEquals(hex(versionRead), hex(meter.written.last()))
    }

    @Test
    fun resendsKeepTheCallersWaitAndCountAndEachCommandStartsItsOwnCount() {
        val meter = MeterStandIn("BPM4G")
        val connection = connect(meter)
        fun wait(millis: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); run(100) }
        fun writtenAndFailures() = listOf(meter.written.size, recorder.calls.count { it.first == "onResponseFailedMessage" })
        // Waits 800 ms and allows one resend. The resend keeps the same wait, and the next timeout
        // reports failure without a third write.
        connection.writeCommand(Data(versionRead), 800, 1)
        wait(800)
        assertEquals(listOf(2, 0), writtenAndFailures())
        wait(800)
        assertEquals(listOf(2, 1), writtenAndFailures())

        connection.writeCommand(Data(versionRead))
        wait(1500)
        // Answering the pending command stops its resends. The next command then gets the default
        // three resends 1500 ms apart, which are writes 5 to 8, before the second failure.
        meter.send(Protocols.mFrame(0x3A, 5, 0).toByteArray())
        run(100)
        connection.writeCommand(Data(versionRead))
        repeat(3) { wait(1500) }
        assertEquals(listOf(8, 1), writtenAndFailures())
        wait(1500)
        assertEquals(listOf(8, 2), writtenAndFailures())
    }

    @Test
    fun failedConnectsAndBonding() {
        val failed = MeterStandIn("BPM4G").apply { connectStatus = 133 }
        connect(failed)
        // Status 133 reports ERROR_133 alone, with no Connected before it.
        assertEquals(listOf(listOf(ConnectState.ERROR_133)), states())
        recorder.calls.clear()
        connect(MeterStandIn("BPM4G", address = "C0:FF:EE:00:00:02").apply { connectStatus = 8 })
        // Status 8 reports ConnectFailed instead.
        assertEquals(listOf(listOf(ConnectState.ConnectFailed)), states())

        fun pairing(address: String, accept: Boolean, bond: BluetoothConnection.() -> Unit): List<List<Any?>> {
            val meter = MeterStandIn("BPM4G", address = address)
            val connection = connect(meter)
            // Clears the connect states so that only bonding reports remain.
            recorder.calls.clear()
            connection.bond()
            // Accepting gives Bonding then Bonded, and refusing gives Bonding then BondNone.
            meter.pair(accept)
            run(200)
            return states()
        }
        assertEquals(listOf(listOf(ConnectState.Bonding), listOf(ConnectState.Bonded)),
            pairing("C0:FF:EE:00:00:03", true) { bond1() })
        assertEquals(listOf(listOf(ConnectState.Bonding), listOf(ConnectState.BondNone)),
            pairing("C0:FF:EE:00:00:04", false) { bond2() })
    }
}
