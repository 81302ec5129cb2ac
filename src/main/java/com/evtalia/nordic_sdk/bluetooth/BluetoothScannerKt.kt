/*
 * Four service UUIDs used as BluetoothScanner's scan filters, exposed to Java through the
 * BluetoothScannerKt class.
 */
@file:JvmName("BluetoothScannerKt")

package com.evtalia.nordic_sdk.bluetooth

import java.util.UUID

val MY_UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
val SPO2_UUID_SERVICE = UUID.fromString("CDEACB80-5235-4C07-8846-93A37EE6B86D")
val BGM_ApexBGM_UUID_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
val BGM_BeneCheck_UUID_SERVICE = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb")
