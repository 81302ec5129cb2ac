/*
 * Scans for BLE devices advertising any of four service identifiers and reports the first
 * recognised one to an OnIMBluetoothLEListener. Construction builds the filters and registers an
 * adapter on/off receiver, and startScan hands the filters, settings and scanCallback to the
 * compat scanner. Results arrive in batches. Each named device is looked up in the deviceType.csv
 * asset, and a match is reported before the scan is stopped. The listener receives StartScan,
 * StopScan and ScanFinished in call order, and isScanning tracks whether a started scan has not
 * yet been stopped.
 */
package com.evtalia.nordic_sdk.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelUuid
import com.evtalia.nordic_sdk.XlogUtils
import com.evtalia.nordic_sdk.bluetooth.data.ConnectState
import com.evtalia.nordic_sdk.bluetooth.data.DeviceType
import com.opencsv.CSVReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class BluetoothScanner(
    private val context: Context,
    private var onIMBluetoothLEListener: OnIMBluetoothLEListener
) {
    private val TAG = "BLEReceiveManager"
    private var scanner = BluetoothLeScannerCompat.getScanner()
    val SCAN_FINISH: Int = 4
    val SCAN_STOP: Int = 5
    val SCAN_LOOP: Int = 6
    /**
     * Written only by startScan and stopScan; startScan reads it so that a running scan is stopped
     * before a new one begins.
     */
    var isScanning = false

    /**
     * A report delay of 1000 ms makes the scanner deliver results through onBatchScanResults about
     * once a second rather than one call per advertisement, and setLegacy(false) also admits
     * extended advertisements.
     */
    private val settings = ScanSettings.Builder()
        .setLegacy(false)
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .setReportDelay(1000)
        .setUseHardwareBatchingIfSupported(false)
        .build()

    private lateinit var filters: MutableList<ScanFilter>

    /**
     * Filters in one list match when any single filter matches, so a device passes with any of the
     * first three service UUIDs, or with service data under the fourth UUID that matches the two
     * given bytes.
     */
    init {
        filters = ArrayList()
        this.filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(MY_UUID_SERVICE))
                .build()
        )
        this.filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(SPO2_UUID_SERVICE))
                .build()
        )
        this.filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(BGM_ApexBGM_UUID_SERVICE))
                .build()
        )
        this.filters.add(
            ScanFilter.Builder()
                .setServiceData(ParcelUuid(BGM_BeneCheck_UUID_SERVICE),
                    byteArrayOf(0x81.toByte(), 0x07.toByte()))
                .build()
        )
        // The adapter turning on or off reaches the listener through onBtStateChanged.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Intermediate states such as turning on or off are ignored, and so is a missing
                // extra, which falls back to ERROR.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_ON -> onIMBluetoothLEListener.onBtStateChanged(true)
                    BluetoothAdapter.STATE_OFF -> onIMBluetoothLEListener.onBtStateChanged(false)
                }
            }
        }, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    private val scanCallback: ScanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onBatchScanResults(results: List<ScanResult>) {
            super.onBatchScanResults(results)

            for (result: ScanResult in results) {
                // Results whose advertisement carries no name are skipped without any callback.
                val scanName = result.scanRecord?.deviceName
                XlogUtils.xLog(TAG, "scan result: $scanName")

                if (scanName != null) {
                    var deviceType: DeviceType? = null
                    try {
                        // Each CSV row holds a device type name followed by the advertised names that map to it
                        val reader =
                            CSVReader(InputStreamReader(context.assets.open("deviceType.csv")))
                        var nextLine: Array<String>? = reader.readNext()

                        while (nextLine != null) {
                            for (data in nextLine) {
                                // Cells equal to the row's first cell are skipped, so the type
                                // name itself never counts as a device name; empty cells are
                                // skipped too.
                                if (data != nextLine[0]) {
                                    if (data.isNotEmpty()) {
                                        if (scanName == data) {
                                            // The loops keep running after a hit, so if a name
                                            // appears in several rows the last matching row wins,
                                            // and a first column outside this list resets
                                            // deviceType to null. For example, a row MLC_BGM,XYZ
                                            // and an advertised name XYZ give DeviceType.MLC_BGM.
                                            deviceType = when (nextLine[0]) {
                                                "MLC_WS" -> DeviceType.MLC_WS
                                                "MLC_Thermo" -> DeviceType.MLC_Thermo
                                                "MLC_BPM3G" -> DeviceType.MLC_BPM3G
                                                "MLC_BPM4G" -> DeviceType.MLC_BPM4G
                                                "MLC_BPM5G" -> DeviceType.MLC_BPM5G
                                                "WAG_BPM4G" -> DeviceType.WAG_BPM4G
                                                "MLC_SPO2" -> DeviceType.MLC_SPO2
                                                "MLC_BGM" -> DeviceType.MLC_BGM
                                                "MLC_PF2" -> DeviceType.MLC_PF2
                                                "MLC_WBP" -> DeviceType.MLC_WBP
                                                else -> null
                                            }
                                        }
                                    }
                                }
                            }
                            nextLine = reader.readNext()
                        }
                        reader.close()
                    } catch (e: IOException) {
                        // If the asset can't be read, deviceType stays null, leaving only the
                        // WB100N and BeneCheck- name checks.
                        e.printStackTrace()
                    }
                    // WB100N is reported even though its type is null.
                    if (deviceType != null || scanName == "WB100N") {
                        onIMBluetoothLEListener.onScanResult(
                            result.device,
                            scanName,
                            deviceType,
                            result.device.address
                        )
                        // The first match in a batch ends it. The StopScan state is emitted before
                        // ScanFinished.
                        stopScan()
                        onIMBluetoothLEListener.onConnectionState(ConnectState.ScanFinished)
                        // Any remaining results in this batch go unreported.
                        break
                    } else if (scanName.contains("BeneCheck-")) {
                        // Names containing BeneCheck- that the CSV did not match are reported as
                        // MLC_BGM.
                        deviceType = DeviceType.MLC_BGM
                        onIMBluetoothLEListener.onScanResult(
                            result.device,
                            scanName,
                            deviceType,
                            result.device.address
                        )
                        stopScan()
                        onIMBluetoothLEListener.onConnectionState(ConnectState.ScanFinished)
                        break
                    }
                }

            }
        }
    }

    /**
     * Calling this during a scan stops the running scan first, so the listener sees StopScan
     * before StartScan.
     */
    fun startScan() {
        if (isScanning)
            stopScan()
        onIMBluetoothLEListener.onConnectionState(ConnectState.StartScan)
        scanner.startScan(filters, settings, scanCallback)
        isScanning = true
    }

    /**
     * Emits StopScan even when no scan was running. The batch callback also calls it once a device
     * is reported.
     */
    fun stopScan() {
        scanner.stopScan(scanCallback)
        isScanning = false
        onIMBluetoothLEListener.onConnectionState(ConnectState.StopScan)
    }
}
