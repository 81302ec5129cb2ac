/*
 * Manages one BLE link to a medical device through the Nordic BleManager. It connects, picks the
 * device family from the discovered GATT service, binds one notify and one write characteristic,
 * and reports state and data to an OnIMBluetoothLEListener. Commands go out through writeCommand,
 * which arms a main-thread timer that resends the last command until a response arrives or the
 * retry budget runs out. For the MLC families each notification is passed on whole; for other
 * devices, packets are gathered into frames whose length comes from an 'M' or '$PCL' header.
 * writeCommand, the notification callback and the retry runnable share the frame buffer, the
 * expected length and the retry counters.
 */
package com.evtalia.nordic_sdk.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evtalia.nordic_sdk.XlogUtils.Companion.xLog
import com.evtalia.nordic_sdk.bluetooth.data.ConnectState
import com.evtalia.nordic_sdk.bluetooth.data.DeviceType
import java.util.UUID
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.ktx.bondingState
import no.nordicsemi.android.ble.ktx.getCharacteristic
import no.nordicsemi.android.ble.observer.BondingObserver
import no.nordicsemi.android.ble.observer.ConnectionObserver

/**
 * Each instance is bound to one device and one listener. The library runs
 * isRequiredServiceSupported before initialize, so the characteristics and deviceType chosen there
 * are what initialize subscribes to and what writeCommand writes to.
 */
@OptIn(ExperimentalStdlibApi::class)
@SuppressLint("MissingPermission")
class BluetoothConnection(
    context: Context, private val device: BluetoothDevice,
    private val onIMBluetoothLEListener: OnIMBluetoothLEListener
) : BleManager(context) {
    private val TAG = "BluetoothConnection"
    private val emailLog = "emailLog"
    /**
     * Main-looper handler, so resendCommandRunnable and any resend it triggers run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cleared by each writeCommand and set by stopWaitingResponse; the retry runnable acts only
     * while it is false.
     */
    private var isResponseCorrect = false
    /**
     * Kept so the retry runnable and the nack branch can resend the same command unchanged.
     */
    private var lastCommand: Data? = null



    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var updateCharacteristic: BluetoothGattCharacteristic? = null

    private var MY_UUID_NOTIFY: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    private var MY_UUID_WRITE: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    private val MY_UUID_UPDATE_NOTIFICATION_DESCRIPTOR_UUID: UUID =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private var SPO2_UUID_NOTIFY: UUID = UUID.fromString("CDEACB81-5235-4C07-8846-93A37EE6B86D")
    private var SPO2_UUID_WRITE: UUID = UUID.fromString("CDEACB82-5235-4C07-8846-93A37EE6B86D")

    private var BGM_ApexBGM_UUID_NOTIFY: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    private var BGM_ApexBGM_UUID_WRITE: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")


    private val READ_FIRMWARE_REVISION: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
    private val READ_HARDWARE_REVISION: UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")
    private val READ_SOFTWARE_REVISION: UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")
    /**
     * Set during service discovery and read by the notification callback to choose between
     * whole-packet delivery and header-based framing.
     */
    private var deviceType: DeviceType? = null

    /**
     * The library's connection and bonding events reach the listener. A failed connect is
     * reported by connect() alone.
     */
    init {
        setConnectionObserver(object : ConnectionObserver {
            override fun onDeviceConnecting(device: BluetoothDevice) {}
            override fun onDeviceConnected(device: BluetoothDevice) =
                onIMBluetoothLEListener.onConnectionState(ConnectState.Connected)
            override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {}
            override fun onDeviceReady(device: BluetoothDevice) =
                onIMBluetoothLEListener.onConnectionState(ConnectState.DeviceReady)
            override fun onDeviceDisconnecting(device: BluetoothDevice) {}
            override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) =
                onIMBluetoothLEListener.onConnectionState(ConnectState.Disconnect, reason)
        })
        setBondingObserver(object : BondingObserver {
            override fun onBondingRequired(device: BluetoothDevice) =
                onIMBluetoothLEListener.onConnectionState(ConnectState.Bonding)
            override fun onBonded(device: BluetoothDevice) =
                onIMBluetoothLEListener.onConnectionState(ConnectState.Bonded)
            override fun onBondingFailed(device: BluetoothDevice) =
                onIMBluetoothLEListener.onConnectionState(ConnectState.BondNone)
        })
    }

    /**
     * Together with log, this sends every library message at VERBOSE and above to logcat under
     * TAG.
     */
    override fun getMinLogPriority(): Int {
        return Log.VERBOSE
    }

    override fun log(priority: Int, message: String) {
        Log.println(priority, TAG, message)
    }

    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {


        // Every service is visited, so if several known services are present, the last one matched
        // decides deviceType and the characteristics.
        for (service in gatt.services) {
            Log.e(TAG, "isRequiredServiceSupported(), service.uuid=${service.uuid}")

            when (service.uuid) {
                MY_UUID_SERVICE -> {
                    deviceType = DeviceType.ALL
                    val gattService = gatt.getService(MY_UUID_SERVICE)!!
                    // The lookup requires the given property, so the field can stay null if the
                    // characteristic lacks it.
                    notifyCharacteristic =
                        gattService.getCharacteristic(MY_UUID_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    writeCharacteristic =
                        gattService.getCharacteristic(MY_UUID_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE)
                }
                SPO2_UUID_SERVICE -> {
                    deviceType = DeviceType.MLC_SPO2
                    val gattService = gatt.getService(SPO2_UUID_SERVICE)!!
                    notifyCharacteristic =
                        gattService.getCharacteristic(SPO2_UUID_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    writeCharacteristic =
                        gattService.getCharacteristic(SPO2_UUID_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE)
                }
                BGM_ApexBGM_UUID_SERVICE -> {
                    deviceType = DeviceType.MLC_BGM
                    val gattService = gatt.getService(BGM_ApexBGM_UUID_SERVICE)!!
                    notifyCharacteristic =
                        gattService.getCharacteristic(BGM_ApexBGM_UUID_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    writeCharacteristic =
                        gattService.getCharacteristic(BGM_ApexBGM_UUID_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE)
                }
                else -> {
                    // For any other service, each revision characteristic it holds gets its read
                    // queued; the results arrive later through the callbacks below.
                    val software_revision_characteristic =
                        service.getCharacteristic(READ_SOFTWARE_REVISION)
                    val firmware_revision_characteristic =
                        service.getCharacteristic(READ_FIRMWARE_REVISION)
                    val hardware_revision_characteristic =
                        service.getCharacteristic(READ_HARDWARE_REVISION)

                    software_revision_characteristic?.let {
                        readCharacteristic(it).with(softwareRevisionDataReceivedCallback).enqueue()
                    }
                    firmware_revision_characteristic?.let {
                        readCharacteristic(it).with(firmwareRevisionDataReceivedCallback).enqueue()
                    }
                    hardware_revision_characteristic?.let {
                        readCharacteristic(it).with(hardwareRevisionDataReceivedCallback).enqueue()
                    }
                }
            }
        }
        // The link is accepted when at least one of the two characteristics was found; either may
        // still be null.
        return writeCharacteristic != null || notifyCharacteristic != null
    }

    /**
     * A null value becomes the text "null", because result.toString() is called on a nullable
     * String.
     */
    private val softwareRevisionDataReceivedCallback = DataReceivedCallback { _, data ->
        val result = data.value?.toString(Charsets.UTF_8)
        onIMBluetoothLEListener.onResponseSWRevision(result.toString())
    }

    private val firmwareRevisionDataReceivedCallback = DataReceivedCallback { _, data ->
        val result = data.value?.toString(Charsets.UTF_8)
        onIMBluetoothLEListener.onResponseFWRevision(result.toString())
    }

    private val hardwareRevisionDataReceivedCallback = DataReceivedCallback { _, data ->
        val result = data.value?.toString(Charsets.UTF_8)
        onIMBluetoothLEListener.onResponseHWRevision(result.toString())
    }

    /**
     * Frame-reassembly state: total 0 means no frame is in progress, and head holds byte 1 of the
     * last 'M' header.
     */
    private var _byteList: List<Byte> = emptyList()
    private var total = 0
    private var head: Int? = null

    override fun initialize() {
        requestMtu(512).enqueue()
        // Registered before notifications are enabled, so no packet arrives without a handler.
        setNotificationCallback(notifyCharacteristic).with { _, data ->
            Log.i(TAG, "data: ${data.value!!.toHexString()}")
            when (deviceType) {
                // For these families each notification is one complete response: it is delivered
                // at once, retries are stopped, and the buffer is emptied.
                DeviceType.MLC_SPO2, DeviceType.MLC_BGM, DeviceType.MLC_WS -> {
                    data.value!!.forEach { byte ->
                        _byteList = _byteList + listOf(byte)
                    }
                    xLog(emailLog, "received data size: ${_byteList.size}")
                    onIMBluetoothLEListener.onReceivedBleDataResult(_byteList)
                    stopWaitingResponse()
                    _byteList = emptyList()
                }
                else -> {
                    // A new frame starts only with a recognised header; a packet that arrives
                    // while total is 0 and matches no header is dropped.
                    if (total == 0) {
                        if (data.getByte(0) == 0x4D.toByte()) {//(byte) 'M'
                            stopWaitingResponse()
                            head = data.getByte(1)?.toInt()
                            if (data.getByte(1) == 0x51.toByte()) {//(byte) 'Q'
                                // length: high nibble of byte 3, low byte in byte 2
                                val byte_3th = byteToBinaryString(data.getByte(3) ?: 0x00).substring(0, 4)
                                val length_high = byte_3th.toInt(2).toByte()
                                // Example: byte 2 = 0x10, byte 3 = 0x20 gives high nibble 2, hex
                                // "0210" = 528, so total = 531 bytes.
                                total = byteToInt(arrayOf(length_high, data.getByte(2)!!)) + 3

                            } else {
                                // Big-endian length in bytes 2 and 3 plus 4; for example 0x00,
                                // 0x0A gives 10 + 4 = 14.
                                total = byteToInt(arrayOf(data.getByte(2)!!, data.getByte(3)!!)) + 4

                            }
                        } else {
                            if (data.value?.sliceArray(0 until 4)
                                    .contentEquals(byteArrayOf(0x24, 0x50, 0x43, 0x4C)) // $PCL
                            ) {
                                stopWaitingResponse()
                                // Little-endian length in bytes 8 and 9 plus 11; for example byte
                                // 8 = 0x05, byte 9 = 0x00 gives 5 + 11 = 16.
                                total =
                                    byteToInt(arrayOf(data.getByte(9)!!, data.getByte(8)!!)) + 1 + 10
                            }
                        }
                    }

                    // This exact five-byte packet also starts with 'M' 'Q', so the header step has
                    // already run. The resend through writeCommand resets total, head and the
                    // buffer, which discards that partial frame.
                    if (data.value.contentEquals(byteArrayOf(0x4D, 0x51, 0x02, 0x91.toByte(), 0x31))) {
                        //WBP nack
                        xLog(emailLog, "WBP nack, resend command")
                        writeCommand(lastCommand, waitResponseTime, retryTimes)
                        return@with
                    }
                    // The header packet is counted too, because its bytes are appended here along
                    // with those of later packets.
                    if (total != 0) {
                        data.value!!.forEach { byte ->
                            _byteList = _byteList + listOf(byte)
                        }
                        // The frame goes to the listener only when the byte count equals total
                        // exactly, and then the state is reset for the next header.
                        if (_byteList.size == total) {
                            onIMBluetoothLEListener.onReceivedBleDataResult(_byteList, head)
                            total = 0
                            head = 0
                            _byteList = emptyList()
                        }
                    }
                }
            }
        }
        // Enabling is queued after the MTU request, so both run in library queue order once
        // initialize returns.
        try {
            enableNotifications(notifyCharacteristic).done {
                xLog(emailLog, "enableNotifications(${notifyCharacteristic?.uuid})")
            }.enqueue()
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
        }
    }

    /**
     * Drops the characteristics and closes the link. It also removes the pending retry so no
     * resend fires after the services are gone.
     */
    override fun onServicesInvalidated() {

        writeCharacteristic = null
        notifyCharacteristic = null
        updateCharacteristic = null
        disconnect()
        close()
        handler.removeCallbacks(resendCommandRunnable)
    }

    /**
     * Called when a response header arrives, when the retry budget is used up, or for any MLC
     * notification. It is the only place that clears resendCommandTimes.
     */
    private fun stopWaitingResponse(){
        isResponseCorrect = true
        resendCommandTimes = 0
        handler.removeCallbacks(resendCommandRunnable)
    }

    // 收到Response之前自动重发
    private var resendCommandTimes: Int = 0
    /**
     * Runs waitResponseTime ms after each write. With the defaults (1500 ms, 3 retries), resends
     * happen at 1.5 s, 3 s and 4.5 s, and failure is reported at 6 s if nothing arrives.
     */
    private val resendCommandRunnable = Runnable {
        if(!isResponseCorrect){
            if(resendCommandTimes < retryTimes){
                // For such a command, nothing is resent and no failure is reported.
                // isResponseCorrect stays false until a response or a new write.
                if(lastCommand?.getByte(4) == 4.toByte()){
                    // no resend when byte 4 of the command is 4
                }else{
                    resendCommandTimes += 1
                    xLog(TAG, "No response received for more than $waitResponseTime ms, retry: $resendCommandTimes.")
                    writeCommand(lastCommand, waitResponseTime, retryTimes)
                }
            }else{
                xLog(TAG, "retry failed. retry $resendCommandTimes times, failed. stop retry. ${lastCommand?.value?.toHexString()?.uppercase()}")
                stopWaitingResponse()
                onIMBluetoothLEListener.onResponseFailedMessage("retry failed. ${lastCommand?.value?.toHexString()?.uppercase()}")
            }
        }
    }
    /**
     * Copied from the latest writeCommand call, so a resend started by the runnable reuses the
     * same timeout and budget.
     */
    private var retryTimes = 0
    private var waitResponseTime = 1500L

    /**
     * Sends data on the write characteristic and starts the response timer. It does not clear
     * resendCommandTimes, so a resend driven by the runnable keeps counting toward retryTimes.
     */
    fun writeCommand(data: Data?, waitResponseTime: Long = 1500, retryTimes: Int = 3) {
        lastCommand = data
        this.retryTimes = retryTimes
        this.waitResponseTime = waitResponseTime
        // A fresh command abandons any half-received frame.
        total = 0
        head = 0
        _byteList = emptyList()
        try {
            // split() lets the library break data longer than the MTU into several writes.
            writeCharacteristic(
                writeCharacteristic,
                data,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            ).done {

            }.split()
                .enqueue()
            // The flag and timer are reset only after the write is queued; if queuing throws, no
            // retry is scheduled.
            isResponseCorrect = false
            handler.removeCallbacks(resendCommandRunnable)
            handler.postDelayed(resendCommandRunnable, waitResponseTime)
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
        }
    }

    /**
     * Bonds through the library queue with createBondInsecure, and only if the device is not
     * already bonded.
     */
    fun bond2() {
        xLog(TAG, "bond2(),")
        if (!bondingState.isBonded) {
            createBondInsecure().enqueue()
        }
    }

    /**
     * Calls the platform createBond directly, outside the library request queue, and only if the
     * device is not already bonded.
     */
    fun bond1() {
        xLog(TAG, "bond1(),")
        if (!bondingState.isBonded) {
            device.createBond()
        }
    }

    /**
     * Direct connection without auto-connect, with a 100000 ms timeout. The failure status is
     * mapped to a connection state for the listener.
     */
    fun connect() {
        connect(device).useAutoConnect(false)
            .timeout(100000)
            .fail { _, status ->
                xLog(TAG, "connect failed!, status: $status")
                // Status 133 is reported separately as ERROR_133; every other failure status
                // becomes ConnectFailed.
                if (status != 133) {
                    onIMBluetoothLEListener.onConnectionState(ConnectState.ConnectFailed)
                } else {
                    onIMBluetoothLEListener.onConnectionState(ConnectState.ERROR_133)
                }
            }
            .enqueue()
    }

    /**
     * Joins the bytes as two-digit unsigned hex, most significant first, then parses the result;
     * for example 0x01, 0x2C gives "012C", which is 300.
     */
    private fun byteToInt(byteList: Array<Byte>): Int {
        var result = ""
        for (b in byteList) {
            var hex = String.format("%x", b).uppercase()
            if (hex.length < 2) hex = "0$hex"
            result += hex
        }
        return result.toInt(16)
    }

    /**
     * Masking with 0xFF keeps the value in 0..255, so the output is unsigned. It is left-padded
     * with zeros to length, so 0x05 gives "00000101".
     */
    private fun byteToBinaryString(b: Byte, length: Int = 8): String {
        var ans = Integer.toBinaryString(b.toInt() and 0xFF)
        if (ans.startsWith("-")) ans = ans.replace("-", "")
        if (ans.length < length) for (i in 0 until length) {
            if (ans.length < length) {
                ans = "0$ans"
            }
        }
        return ans
    }

    /**
     * Only logs the request and leaves pairing handling to the library.
     */
    override fun onPairingRequestReceived(device: BluetoothDevice, variant: Int, key: Int) {
        Log.v(TAG, "onPairingRequestReceived(), device:$device, variant:$variant, key:$key")
        super.onPairingRequestReceived(device, variant, key)
    }
}
