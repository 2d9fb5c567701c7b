/*
 * Base receiver that the caller registers with buildFilter's four actions. onReceive maps adapter
 * on and off, bond results and ACL connect and disconnect to the abstract methods, which
 * subclasses implement.
 */
package com.galvozo.recievers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Turns the adapter, bond and ACL broadcasts that buildFilter lets through into calls.
 */
public abstract class BluetoothReceiver extends BroadcastReceiver {
    public abstract void onStart();

    public abstract void onStop();

    public abstract void onBond(BluetoothDevice device);

    public abstract void onBondFailed(BluetoothDevice device);

    public abstract void onConnect(BluetoothDevice device);

    public abstract void onDisconnect(BluetoothDevice device);

    public static IntentFilter buildFilter() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // String.valueOf turns a missing action into "null", which matches no case, where
        // switching on a null String would throw.
        String action = String.valueOf(intent.getAction());
        // Null for the adapter state broadcast, which names no device.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // The turning-on and turning-off steps in between call nothing.
                if (state == BluetoothAdapter.STATE_ON) {
                    onStart();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    onStop();
                }
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // With ERROR as the default, a missing extra matches none of the branches below.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                // BONDED calls onBond. Only a drop from bonding to none counts as a failure, so
                // removing an existing bond and the bonding step itself call nothing.
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    onBond(device);
                } else if (bondState == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
                    onBondFailed(device);
                }
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                onConnect(device);
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                onDisconnect(device);
                break;
        }
    }
}
