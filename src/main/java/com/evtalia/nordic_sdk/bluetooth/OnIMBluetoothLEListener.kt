/*
 * Callbacks a host implements to receive scan results, connection states, byte data, revision
 * strings, adapter on/off changes and failure messages. BluetoothScanner calls onScanResult, the
 * one-argument onConnectionState and onBtStateChanged.
 */
package com.evtalia.nordic_sdk.bluetooth

import android.bluetooth.BluetoothDevice
import com.evtalia.nordic_sdk.bluetooth.data.ConnectState
import com.evtalia.nordic_sdk.bluetooth.data.DeviceType

interface OnIMBluetoothLEListener {
    /**
     * macAddress is nullable, though BluetoothScanner always passes the device address.
     */
    fun onScanResult(
        device: BluetoothDevice,
        deviceName: String,
        deviceType: DeviceType?,
        macAddress: String?
    )
    
    fun onConnectionState(connectState: ConnectState)

    fun onConnectionState(connectState: ConnectState, state: Int)

    fun onReceivedBleDataResult(data: List<Byte>, head: Int? = null)

    fun onResponseSWRevision(swRevision: String)

    fun onResponseFWRevision(fwRevision: String)

    fun onResponseHWRevision(hwRevision: String)

    fun onBtStateChanged(isEnable: Boolean)

    fun onResponseFailedMessage(msg: String)
}
