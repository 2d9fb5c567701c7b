package com.jieli.ble.interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Events of the BLE links that BleManager holds; subclasses override what they need.
 */
public class BleEventCallback {
    public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
    }
}
