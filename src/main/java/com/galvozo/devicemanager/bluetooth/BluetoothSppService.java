/*
 * Keeps one outgoing RFCOMM link to a device's SPP service and reports on it through the handler
 * given at construction. connect starts a worker thread that opens the socket and then loops
 * reading, posting each chunk. write sends on the caller's thread through the stream the worker
 * published. stop closes the socket, which ends a connect or read the worker is blocked in. The
 * state, socket, output stream and thread are shared between caller and worker and are changed
 * only under this object's monitor.
 */
package com.galvozo.devicemanager.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One RFCOMM link to the SPP service. Posts to the handler: what 1 = state change with the new
 * state in arg1, 2 = bytes read, 3 = bytes written.
 */
public class BluetoothSppService {
    private static final String TAG = "BluetoothSppService";
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;

    private final Handler handler;
    private volatile int state = STATE_NONE;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private Thread thread;

    public BluetoothSppService(Handler handler) {
        this.handler = handler;
    }

    public int getState() {
        return state;
    }

    /**
     * Posts MESSAGE_STATE_CHANGE only on a real change, so the worker's own setState(STATE_NONE)
     * after stop has closed its socket sends no second message.
     */
    private synchronized void setState(int newState) {
        if (state != newState) {
            state = newState;
            handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
        }
    }

    public synchronized void connect(BluetoothDevice device) {
        // Closes any earlier link first, so its worker falls out of connect or read.
        stop();
        setState(STATE_CONNECTING);
        thread = new Thread(() -> run(device), "SPP_CONNECTION");
        thread.start();
    }

    private void run(BluetoothDevice device) {
        InputStream in;
        try {
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                socket = s;
            }
            s.connect();
            in = s.getInputStream();
            synchronized (this) {
                // stop ran while connect was blocked, so the link is not published and no
                // STATE_CONNECTED is posted.
                if (state != STATE_CONNECTING) {
                    return;
                }
                outputStream = s.getOutputStream();
            }
            setState(STATE_CONNECTED);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "connect failed: " + e);
            setState(STATE_NONE);
            return;
        }
        byte[] buffer = new byte[1024];
        try {
            int n;
            while ((n = in.read(buffer)) > 0) {
                // The buffer is reused by the next read, so each message carries its own copy; a
                // 3-byte read posts a 3-byte array.
                handler.obtainMessage(MESSAGE_READ, Arrays.copyOf(buffer, n)).sendToTarget();
            }
        } catch (IOException e) {
            Log.d(TAG, "link closed: " + e);
        }
        setState(STATE_NONE);
    }

    public void write(byte[] data) {
        OutputStream out;
        synchronized (this) {
            // Only the stream reference is taken under the lock; writing outside it keeps a
            // blocking write from holding up stop and setState.
            out = outputStream;
        }
        if (out == null) {
            return;
        }
        try {
            out.write(data);
            out.flush();
            handler.obtainMessage(MESSAGE_WRITE, data).sendToTarget();
        } catch (IOException e) {
            Log.w(TAG, "write failed: " + e);
        }
    }

    public synchronized void stop() {
        setState(STATE_NONE);
        outputStream = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed: " + e);
            }
            socket = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
