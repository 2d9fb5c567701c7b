/*
 * Narrows profile-proxy callbacks to A2DP: a connection passes the proxy to onConnect, a
 * disconnection calls onDisconnect, and other profiles are ignored; onConnect's boolean result is
 * discarded.
 */
package com.galvozo.recievers;

import android.bluetooth.BluetoothProfile;

public abstract class BluetoothListener implements BluetoothProfile.ServiceListener {
    public abstract boolean onConnect(BluetoothProfile profile);
    public abstract void onDisconnect();

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if(profile == BluetoothProfile.A2DP) {
            onConnect(proxy);
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if(profile == BluetoothProfile.A2DP) {
            onDisconnect();
        }
    }
}
