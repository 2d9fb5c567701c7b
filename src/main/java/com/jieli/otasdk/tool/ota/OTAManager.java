/*
 * Supplies BluetoothOTAManager's device, packet size and send hooks from the shared BleManager
 * singleton. Each send blocks until the device acknowledges it or the write times out.
 */
package com.jieli.otasdk.tool.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.jieli.ble.BleManager;
import com.jieli.ble.interfaces.IBleOp;
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;

/**
 * Carries an upgrade over BleManager's link to the device that setConnectedBtDevice chose,
 * writing each piece to BLE_UUID_WRITE through IBleOp.
 */
public class OTAManager extends BluetoothOTAManager {
    public static final Companion Companion = new Companion();
    private static OTAManager instance;

    private final IBleOp bleOp = BleManager.getInstance();

    private OTAManager(Context context) {
        super(context);
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return BleManager.getInstance().getConnectedBtDevice();
    }

    @Override
    public int getPacketSize() {
        // Pieces are cut to getBleMtu, 20 bytes, so each fits one write.
        return bleOp.getBleMtu();
    }

    @Override
    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(device);
        // With no held gatt for the device, this returns false without writing; otherwise it gives
        // writeDataByBle's acknowledged-or-not result.
        return gatt != null && bleOp.writeDataByBle(gatt, BleManager.BLE_UUID_SERVICE, BleManager.BLE_UUID_WRITE, data);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Synchronized so that one instance is built; the context from the first call is kept and
         * later ones are ignored.
         */
        public synchronized OTAManager getInstance(Context context) {
            if (instance == null) {
                instance = new OTAManager(context);
            }
            return instance;
        }
    }
}
