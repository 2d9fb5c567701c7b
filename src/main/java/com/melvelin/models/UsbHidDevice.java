/*
 * Exchanges raw bytes with a USB device through one bulk OUT endpoint and one bulk IN endpoint.
 * connected starts a handler thread and a ConnectedThread. That thread's constructor picks the
 * endpoints, claims the interface and sets mState to connected; its run loop then polls the IN
 * endpoint while mState stays connected and posts each chunk to the handler. sendData writes
 * synchronously on the caller's thread and posts the written array. usbCallback passes both kinds
 * of message to DataDelegate on the handler thread. release sets mState to none, which ends the
 * read loop, then closes the connection and quits the handler thread.
 */
package com.melvelin.models;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

public class UsbHidDevice {
    private final static String TAG = UsbHidDevice.class.getSimpleName();

    /**
     * This is in milliseconds and applies to every bulk transfer, both the polling read and
     * sendData, so a read blocks for about 100 ms at most before the loop checks mState again.
     */
    private final int TIMEOUT = 100;
    private final static String USB_THREAD_NAME = "USB_THREAD";

    private UsbDevice mDevice;
    private ConnectedThread mConnectedThread;
    /**
     * It is written by release and by the ConnectedThread constructor and read by the read loop on
     * another thread, hence volatile.
     */
    private volatile int mState;
    private DataDelegate dataDelegate;
    private Handler mHandler;
    /**
     * While this is true, the read loop skips bulk transfers; it is set through setUpdateState.
     */
    public boolean isUpdating = false;

    public UsbHidDevice(UsbDevice usbDevice) {
        mDevice = usbDevice;
        mState = STATE_NONE;
    }

    public UsbDevice getUsbDevice() {
        return mDevice;
    }

    /**
     * 静态常量，表示当前设备所有状态
     */
    public static final int STATE_NONE = 0;       // 什么也不做
    public static final int STATE_CONNECTED = 1;  // 已经连接上远端设备

    /**
     * Handler 中message的which值
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;

    public void setDataDelegate(DataDelegate dataDelegate) {
        this.dataDelegate = dataDelegate;
    }

    public synchronized void connected(UsbDeviceConnection usbDeviceConnection) {
        // The handler must exist before ConnectedThread starts, because the read loop posts to
        // mHandler.
        startUsbThread();
        // 启动管理连接和传输的线程
        mConnectedThread = new ConnectedThread(usbDeviceConnection);
        // If the constructor found no suitable endpoint, mState is still none, so run exits at
        // once and later sendData calls are dropped silently.
        mConnectedThread.start();
    }

    public void startUsbThread(){
        HandlerThread thread = new HandlerThread(USB_THREAD_NAME);
        thread.start();
        mHandler = new Handler(thread.getLooper(), usbCallback);
    }

    public boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    public void sendData(final byte[] data) {
        ConnectedThread t;
        // mState and mConnectedThread are read together under the lock. The transfer itself runs
        // outside the lock, so a 100 ms write timeout does not hold the object's monitor.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            t = mConnectedThread;
        }
        t.sendData(data);
    }

    public void release() {
        // Setting the state first lets the read loop exit after its current transfer, at most one
        // 100 ms timeout later.
        mState = STATE_NONE;

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
            // quitSafely still delivers messages already queued, so reads posted just before
            // release reach the delegate.
            mHandler.getLooper().quitSafely();
        }
    }

    private void handleReadData(final byte[] data) {
        if (dataDelegate != null) {
            dataDelegate.onReceiveData(data);
        }
    }

    public UsbDeviceConnection getDeviceConnection() {
        // This returns null unless the device is connected, including when the constructor found
        // no endpoint.
        if (mState == STATE_CONNECTED && mConnectedThread != null) {
            return mConnectedThread.getDeviceConnection();
        }
        return null;
    }

    public void setUpdateState(boolean state){
        // Only the change from false to true sleeps, after the flag is set, so the caller returns
        // 500 ms later. That is longer than the 100 ms transfer timeout, so a read begun before
        // the flag was set has finished by then. Every other call just stores the value.
        if(!isUpdating && state){
            isUpdating = state;
            SystemClock.sleep(500);
        }
        else {
            isUpdating = state;
        }
    }
    private class ConnectedThread extends Thread {
        private UsbDeviceConnection connection;
        private UsbEndpoint mInEndpoint;
        private UsbEndpoint mOutEndpoint;
        private UsbInterface usbInterface;

        public ConnectedThread(UsbDeviceConnection connection) {
            this.connection = connection;
            if (mDevice.getConfigurationCount() > 0) {
                UsbConfiguration conf = mDevice.getConfiguration(0);
                // This scans configuration 0 from the last interface down. It takes the first
                // interface with at least two endpoints that has an OUT endpoint whose max packet
                // size is 64 or 512 bytes.
                for (int j = conf.getInterfaceCount() - 1; j >= 0; j--) {
                    UsbInterface intf = conf.getInterface(j);
                    // usbInterface holds the last interface visited. With no match it ends as
                    // interface 0, but mOutEndpoint stays null and nothing is claimed.
                    usbInterface = intf;
                    int numEndpoints = intf.getEndpointCount();
                    if (numEndpoints > 1) {
                        for (int k = 0; k < numEndpoints; k++) {
                            UsbEndpoint endpoint = intf.getEndpoint(k);
                            // 端点方向：主机到设备
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT &&
                                    (endpoint.getMaxPacketSize() == 64 || endpoint.getMaxPacketSize() == 512)) {
                                mOutEndpoint = endpoint;
                                // The IN endpoint is chosen by index, not by direction: an OUT
                                // endpoint at index 0 pairs with index 1, and one at index 1 pairs
                                // with index 0.
                                mInEndpoint = intf.getEndpoint((k + 1) % 2);
                                break;
                            }
                        }
                    }
                    if (mOutEndpoint != null) {
                        break;
                    }
                }
            }
            if (usbInterface != null && mOutEndpoint != null) {
                // Passing true as force detaches any kernel driver bound to the interface before
                // claiming it.
                connection.claimInterface(usbInterface, true);
                mState = STATE_CONNECTED;
            }
        }

        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread");
            // Each read takes at most 64 bytes.
            byte[] buffer = new byte[64];
            while (mState == STATE_CONNECTED) {
                if(isUpdating) continue;
                int readNum = connection.bulkTransfer(mInEndpoint, buffer, buffer.length, TIMEOUT);
                if (readNum > 0) {
                    // a copy of just the bytes read, as the next transfer refills buffer
                    mHandler.obtainMessage(MESSAGE_READ, Arrays.copyOf(buffer, readNum)).sendToTarget();
                }
            }
        }

        public void sendData(byte[] data) {
            int sendNum = connection.bulkTransfer(mOutEndpoint, data, data.length, TIMEOUT);
            if (sendNum > 0) {
                // The caller's own array is posted, not a copy, so changing it after sendData can
                // change what onWriteData receives. A transfer of any positive length reports the
                // whole array.
                mHandler.obtainMessage(MESSAGE_WRITE, data).sendToTarget();
            }
        }
        public void cancel() {
            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
            }
        }

        public UsbDeviceConnection getDeviceConnection() {
            if (connection != null) {
                return connection;
            }
            return null;
        }
    }

    private final Handler.Callback usbCallback = (Message message) -> {
        switch (message.what) {
            case MESSAGE_STATE_CHANGE:
                // No code in this class posts MESSAGE_STATE_CHANGE, and neither state case does
                // anything.
                switch (message.arg1) {
                    case STATE_CONNECTED:

                        break;
                    case STATE_NONE:
                        break;
                }
                break;
            case MESSAGE_READ:
                handleReadData((byte[]) message.obj);
                break;
            case MESSAGE_WRITE:
                DataDelegate delegate = dataDelegate;
                if (delegate != null) {
                    delegate.onWriteData((byte[]) message.obj);
                }
                break;
        }
        return true;
    };

    public interface DataDelegate {
        void onReceiveData(byte[] data);

        // 当应用向设备写入数据时，会回调本方法
        void onWriteData(byte[] data);
    }
}
