// Stand-in for JieLi's OTA library (not served by any registry). Its device protocol is not
// rebuilt: an upgrade reads the firmware file that was set and hands it, piece by piece, to the
// subclass's transport, reporting start, progress and stop, or an error.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public abstract class BluetoothOTAManager {
    public static final int ERR_NONE = 0;
    public static final int ERR_DEVICE_NOT_CONNECTED = 1;
    public static final int ERR_FIRMWARE_FILE = 2;
    public static final int ERR_SEND_DATA = 3;

    private final BluetoothOTAConfigure bluetoothOption = new BluetoothOTAConfigure();
    private volatile boolean ota;

    protected BluetoothOTAManager(Context context) {
    }

    /** The device the upgrade goes to, or null when none is connected. */
    public abstract BluetoothDevice getConnectedDevice();

    /** How many bytes one send may carry. */
    public abstract int getPacketSize();

    /** Sends one piece of the firmware; true when it went out. */
    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public boolean isOTA() {
        return ota;
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return bluetoothOption;
    }

    /** Without the device protocol no update is mandatory: a connected device answers ERR_NONE. */
    public void queryMandatoryUpdate(IActionCallback<TargetInfoResponse> callback) {
        BluetoothDevice device = getConnectedDevice();
        if (device == null) {
            callback.onError(new BaseError(ERR_DEVICE_NOT_CONNECTED, 0, "no device connected"));
            return;
        }
        callback.onError(new BaseError(ERR_NONE, 0, "no mandatory update"));
    }

    public void startOTA(IUpgradeCallback callback) {
        BluetoothDevice device = getConnectedDevice();
        if (device == null) {
            callback.onError(new BaseError(ERR_DEVICE_NOT_CONNECTED, 0, "no device connected"));
            return;
        }
        byte[] firmware;
        try {
            firmware = Files.readAllBytes(Paths.get(String.valueOf(bluetoothOption.getFirmwareFilePath())));
        } catch (IOException e) {
            callback.onError(new BaseError(ERR_FIRMWARE_FILE, 0, e.toString()));
            return;
        }
        ota = true;
        try {
            callback.onStartOTA();
            int size = Math.max(1, getPacketSize());
            for (int offset = 0; offset < firmware.length; offset += size) {
                int end = Math.min(firmware.length, offset + size);
                if (!sendDataToDevice(device, Arrays.copyOfRange(firmware, offset, end))) {
                    callback.onError(new BaseError(ERR_SEND_DATA, offset, "send failed"));
                    return;
                }
                callback.onProgress(0, end * 100f / firmware.length);
            }
        } finally {
            ota = false;
        }
        callback.onStopOTA();
    }
}
