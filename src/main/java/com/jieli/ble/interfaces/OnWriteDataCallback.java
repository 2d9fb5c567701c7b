package com.jieli.ble.interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface OnWriteDataCallback {
    /** write is true when the device acknowledged phoneData. */
    void onBleResult(BluetoothDevice device, UUID serviceUuid, UUID characterUuid, boolean write, byte[] phoneData);
}
