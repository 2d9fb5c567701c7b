/*
 * Connects to one classic Bluetooth device over SPP through BluetoothSppService and passes its
 * events on. sppConnect starts a handler thread, gives that thread's Handler to a new service and
 * starts the connection. The service's messages then arrive at sppCallback on that thread, which
 * forwards state changes to ConnectionStateCallback and read and written bytes to DataDelegate.
 * send and isConnected both check the service's state. release stops the service and ends the
 * thread, so the delegates are called on the handler thread rather than the caller's.
 */
package com.melvelin.models;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.galvozo.devicemanager.bluetooth.BluetoothSppService;

public class SppDevice {
    private static final String TAG = SppDevice.class.getSimpleName();
    private static final String SPP_THREAD_NAME = "SPP_THREAD";

    private final String mClassicAddress; // 设备对应的经典蓝牙地址
    private BluetoothDevice mClassicDevice;
    private DataDelegate dataDelegate;
    private BluetoothSppService sppService;
    private Handler sppHandler;
    private ConnectionStateCallback connectionStateCallback;

    public void setConnectionStateCallback(ConnectionStateCallback connectionStateCallback) {
        this.connectionStateCallback = connectionStateCallback;
    }

    public void setDataDelegate(DataDelegate dataDelegate) {
        this.dataDelegate = dataDelegate;
    }

    public SppDevice(String classicAddress) {
        this.mClassicAddress = classicAddress;
        // The BluetoothDevice is resolved once, from the default adapter; getRemoteDevice throws
        // IllegalArgumentException if the address is not a valid Bluetooth address.
        this.mClassicDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.mClassicAddress);
    }

    public BluetoothDevice getClassicDevice() {
        return this.mClassicDevice;
    }

    public String getClassicAddress() {
        return mClassicAddress;
    }

    public boolean isConnected() {
        // This is false both before sppConnect and after release, because release sets the service
        // to null.
        return this.sppService != null && this.sppService.getState() == BluetoothSppService.STATE_CONNECTED;
    }

    public void sppConnect() {
        // The handler thread must exist before the service is built, because the service is given
        // sppHandler to post its state, read and write messages to.
        startSppThread();
        sppService = new BluetoothSppService(sppHandler);
        sppService.connect(mClassicDevice);
    }

    /**
     * Returns false and drops the data unless the service reports it is connected.
     */
    public boolean send(byte[] data) {
        if (sppService != null && sppService.getState() == BluetoothSppService.STATE_CONNECTED) {
            sppSend(data);
            return true;
        }
        return false;
    }

    /**
     * The service is stopped and dropped, so isConnected and send report not connected afterwards;
     * the handler thread ends once the disconnect has been delivered.
     */
    public void release() {
        Log.v(TAG, "release");
        if (sppService != null) {
            sppService.stop();
            sppService = null;
            // quitSafely still delivers the disconnect that stop has just posted
            sppHandler.getLooper().quitSafely();
        }
    }

    private void handleReadData(final byte[] data) {
        if (dataDelegate != null) {
            dataDelegate.onReceiveData(data);
        }
    }

    private void sppSend(byte[] data) {
        // Callers go through send, which checks the connected state first; sppService is not
        // null-checked here.
        sppService.write(data);
    }

    private void startSppThread() {
        HandlerThread thread = new HandlerThread(SPP_THREAD_NAME);
        thread.start();
        // Each sppConnect replaces sppHandler with one for a new thread, and release quits only
        // the looper of the latest one.
        sppHandler = new Handler(thread.getLooper(), sppCallback);
    }

    private final Handler.Callback sppCallback = (Message message) -> {
        // Returning true marks every message as handled. States other than none and connected are
        // ignored.
        switch (message.what) {
            case BluetoothSppService.MESSAGE_STATE_CHANGE:
                switch (message.arg1) {
                    case BluetoothSppService.STATE_CONNECTED:
                        // The field is read once into a local, so a concurrent
                        // setConnectionStateCallback(null) cannot clear it between the null check
                        // and the call.
                        ConnectionStateCallback delegate1 = connectionStateCallback;
                        if (delegate1 != null) {
                            delegate1.onConnected();
                        }
                        break;
                    case BluetoothSppService.STATE_NONE:
                        ConnectionStateCallback delegate2 = connectionStateCallback;
                        if (delegate2 != null) {
                            delegate2.onDisconnected();
                        }
                        break;
                }
                break;
            case BluetoothSppService.MESSAGE_READ:
                handleReadData((byte[]) message.obj);
                break;
            case BluetoothSppService.MESSAGE_WRITE:
                // This is copied to a local for the same reason as the state callbacks; reads go
                // through handleReadData, which checks the field directly.
                DataDelegate delegate = dataDelegate;
                if (delegate != null) {
                    delegate.onWriteData((byte[]) message.obj);
                }
                break;
        }
        return true;
    };

    public interface ConnectionStateCallback {
        void onConnected();
        void onDisconnected();
    }

    public interface DataDelegate {
        void onReceiveData(byte[] data);
        void onWriteData(byte[] data);
    }
}
