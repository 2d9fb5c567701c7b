/*
 * Connection record for one BLE device. The address and context are fixed at construction,
 * BleManager's GATT callback sets the connected flag, and an optional listener is told of each
 * change.
 */
package com.jieli.ble.model;

import android.content.Context;

/**
 * One BLE device that BleManager connects, with the context its GATT link is opened from.
 */
public class BleDevice {
    private final String address;
    private final Context context;
    /**
     * volatile because the GATT callback thread writes it and other threads read it through
     * isConnected.
     */
    private volatile boolean connected;
    private ConnectionStateCallback connectionStateCallback;

    public BleDevice(String address, Context context) {
        this.address = address;
        this.context = context;
    }

    public String getAddress() {
        return address;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnectionStateCallback(ConnectionStateCallback connectionStateCallback) {
        this.connectionStateCallback = connectionStateCallback;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        // Every call notifies, even when the flag did not change; the listener runs on the
        // caller's thread.
        ConnectionStateCallback callback = connectionStateCallback;
        if (callback == null) {
            return;
        }
        if (connected) {
            callback.onConnected();
        } else {
            callback.onDisconnected();
        }
    }

    public interface ConnectionStateCallback {
        void onConnected();

        void onDisconnected();
    }
}
