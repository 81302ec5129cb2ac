// Stand-in for the two members of Nordic's ble-ktx that BluetoothConnection uses; ble-ktx is
// served by no registry that this build reaches. Written from those callers only.
package no.nordicsemi.android.ble.ktx

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import java.util.UUID
import no.nordicsemi.android.ble.BleManager

/** The bonding state of the manager's device, read through isBonded. */
class BondState(val isBonded: Boolean)

val BleManager.bondingState: BondState
    get() = BondState(bluetoothDevice?.bondState == BluetoothDevice.BOND_BONDED)

/** The service's first characteristic with this uuid that has the given property, or null. */
fun BluetoothGattService.getCharacteristic(uuid: UUID, property: Int): BluetoothGattCharacteristic? =
    characteristics.firstOrNull { it.uuid == uuid && it.properties and property != 0 }
