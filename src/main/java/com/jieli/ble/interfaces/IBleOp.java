/*
 * Exposes a BLE link's MTU and writing a value to a GATT characteristic.
 */
package com.jieli.ble.interfaces;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

public interface IBleOp {
    int getBleMtu();
    boolean writeDataByBle(BluetoothGatt bleGatt, UUID serviceUUID, UUID uuid, byte[] value);

}
