/*
 * Base receiver for USB attach and detach; the caller registers it with buildFilter and implements
 * the two callbacks.
 */
package com.melvelin.uniplugin_btnotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Turns USB attach and detach broadcasts into calls with the device they name.
 */
public abstract class UsbConnectionReceiver extends BroadcastReceiver {
    public abstract void onConnect(UsbDevice usbDevice);

    public abstract void onDisconnect(UsbDevice usbDevice);

    public static IntentFilter buildFilter() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // May be null if the intent carries no device; it is passed on as is.
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Actions other than the two in buildFilter call nothing.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            onConnect(device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            onDisconnect(device);
        }
    }
}
