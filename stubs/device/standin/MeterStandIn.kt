// Stand-in for a Bluetooth LE meter, for the tests and the example under Robolectric: a device is
// not rebuilt here. It advertises a name and a service UUID through Robolectric's
// ShadowBluetoothLeScanner, switches the adapter on and off as the system does, accepts the GATT
// connection, offers the services that BluetoothConnection looks for, records what the SDK writes,
// and sends back the reply bytes it is given as notifications, split into packets when asked.
// Tests that connect register StandInGatt, which records every write.
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Each instance registers under its device address and intercepts connection attempts to that
 * device. On connect, accept hands the services to the new BluetoothGatt's shadow and posts the
 * outcome. StandInGatt then passes each write through of to onWrite, which takes the next reply
 * and has send post it in chunks on the main looper. Those notifications arrive only when a test
 * runs that looper, and send needs a connection first.
 */
class MeterStandIn(
    val name: String,
    private val service: UUID = uuid("0000fff0-0000-1000-8000-00805f9b34fb"),
    address: String = "C0:FF:EE:00:00:01"
) {
    companion object {
        fun uuid(text: String): UUID = UUID.fromString(text)
        private val adapter get() = BluetoothAdapter.getDefaultAdapter()
        private val standIns = mutableMapOf<String, MeterStandIn>()

        /** The notify and write characteristics of each service that BluetoothConnection knows. */
        private val characteristics = mapOf(
            uuid("0000fff0-0000-1000-8000-00805f9b34fb") to
                    (uuid("0000fff1-0000-1000-8000-00805f9b34fb") to uuid("0000fff2-0000-1000-8000-00805f9b34fb")),
            uuid("CDEACB80-5235-4C07-8846-93A37EE6B86D") to
                    (uuid("CDEACB81-5235-4C07-8846-93A37EE6B86D") to uuid("CDEACB82-5235-4C07-8846-93A37EE6B86D")),
            uuid("6e400001-b5a3-f393-e0a9-e50e24dcca9e") to
                    (uuid("6e400003-b5a3-f393-e0a9-e50e24dcca9e") to uuid("6e400002-b5a3-f393-e0a9-e50e24dcca9e")),
        )
        private val DEVICE_INFORMATION = uuid("0000180a-0000-1000-8000-00805f9b34fb")
        private val CCCD = uuid("00002902-0000-1000-8000-00805f9b34fb")

        /** The adapter turning on or off, with the broadcast the system sends. */
        fun switchAdapter(on: Boolean) {
            // This goes straight to STATE_ON or STATE_OFF and omits EXTRA_PREVIOUS_STATE, whereas
            // Android broadcasts STATE_TURNING_ON or STATE_TURNING_OFF first and includes the
            // previous state.
            val state = if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF
            shadowOf(adapter).setState(state)
            RuntimeEnvironment.getApplication()
                .sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }

        internal fun of(gatt: BluetoothGatt) = standIns[gatt.device.address]
    }

    val device: BluetoothDevice = adapter.getRemoteDevice(address)

    /** The status that the connection attempt is answered with; GATT_SUCCESS connects. */
    var connectStatus = BluetoothGatt.GATT_SUCCESS

    /** The software, firmware and hardware revision strings, read through Robolectric's shadow. */
    private val revisions = mapOf("2a28" to "SW-1", "2a26" to "FW-1", "2a27" to "HW-1")

    /** Each write is answered with the next of these replies, split into packets of packetSize. */
    val replies = ArrayDeque<ByteArray>()
    var packetSize = 20

    /** What the SDK wrote, in order. */
    val written = mutableListOf<ByteArray>()

    private var gatt: BluetoothGatt? = null
    private val handler = Handler(Looper.getMainLooper())
    private val notify: BluetoothGattCharacteristic

    private val services: List<BluetoothGattService>

    init {
        standIns[address] = this
        val main = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val (notifyUuid, writeUuid) = characteristics.getValue(service)
        notify = BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        main.addCharacteristic(notify)
        main.addCharacteristic(BluetoothGattCharacteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        val information = BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for ((revision, value) in revisions) {
            information.addCharacteristic(BluetoothGattCharacteristic(
                uuid("0000$revision-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0
            ).apply { setValue(value) })
        }
        services = listOf(main, information)
        shadowOf(device).setGattConnectionInterceptor { newGatt -> accept(newGatt) }
    }

    /** Advertises the name and the service UUID once to the scans that are running. */
    fun advertise() {
        val nameBytes = name.toByteArray()
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        // The RSSI is fixed at -50, where a real scan reports the measured signal strength.
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos())
        // Robolectric's addScanResult only reaches scans started later, and only through native
        // filters, which the compat scanner leaves empty: hand the result to the running scans.
        for (callback in shadowOf(adapter.bluetoothLeScanner).scanCallbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    private fun accept(newGatt: BluetoothGatt) {
        gatt = newGatt
        val shadow = Shadow.extract<ShadowBluetoothGatt>(newGatt)
        services.forEach { shadow.addDiscoverableService(it) }
        shadow.allowCharacteristicNotification(notify)
        handler.post {
            if (connectStatus == BluetoothGatt.GATT_SUCCESS) shadow.notifyConnection(device.address)
            else shadow.gattCallback.onConnectionStateChange(newGatt, connectStatus, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    /** Answers a bond request as the system does: bonding, then bonded or back to none. */
    fun pair(accept: Boolean) {
        val end = if (accept) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE
        for ((previous, state) in listOf(BluetoothDevice.BOND_NONE to BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDING to end)) {
            shadowOf(device).setBondState(state)
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous))
        }
    }

    /** Sends bytes to the SDK as notifications of packetSize bytes each. */
    fun send(bytes: ByteArray) {
        val gatt = gatt!!
        for (packet in bytes.asList().chunked(packetSize)) {
            handler.post {
                Shadow.extract<ShadowBluetoothGatt>(gatt).gattCallback.onCharacteristicChanged(gatt, notify, packet.toByteArray())
            }
        }
    }

    internal fun onWrite(value: ByteArray) {
        written += value
        // Any write takes the next reply, whatever characteristic or bytes it carried.
        replies.removeFirstOrNull()?.let { send(it) }
    }
}

/** Records every write, where Robolectric's ShadowBluetoothGatt keeps only the latest. */
@Implements(BluetoothGatt::class)
class StandInGatt : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var realGatt: BluetoothGatt

    /**
     * Only the three-argument overload from API 33 is overridden here, so writes made through the
     * older one-argument writeCharacteristic are not passed to onWrite.
     */
    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val result = super.writeCharacteristic(characteristic, value, writeType)
        MeterStandIn.of(realGatt)?.onWrite(value)
        return result
    }
}
