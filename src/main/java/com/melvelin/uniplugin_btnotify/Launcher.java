/*
 * Bridges a uni-app JS module to Android Bluetooth and USB events through static state, so start
 * must run first to supply the module and Context that every later call uses. BLE scan results go
 * to one JS callback, while bond, ACL and A2DP connection events go to another as JSON objects
 * with code, state, info and deviceId. The map of connected devices is filled both by the
 * registered receiver's ACL callbacks and by querying the A2DP profile proxy. The address passed
 * to createBond is remembered so that its bonding, connection and disconnection drive
 * connectedDevice, whose name the launcher notification shows. USB attach and detach events are
 * reported the same way through a third callback.
 */
package com.melvelin.uniplugin_btnotify;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.galvozo.recievers.BluetoothListener;
import com.galvozo.recievers.BluetoothReceiver;
import com.jieli.otasdk.tool.ota.OTAManager;
import com.meizu.bluetooth.BleScanManager;
import com.meizu.notification.NotificationHelper;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.json.JSONException;
import org.json.JSONObject;

public class Launcher {
    private static final String TAG = "Launcher";
    /**
     * _bondJsCallback receives bond and connection events, _lastJsCallback receives scan results
     * and scan failures, and _usbJsCallback receives USB attach and detach events; each is
     * replaced on the next call that sets it.
     */
    private static UniJSCallback _bondJsCallback, _lastJsCallback, _usbJsCallback;
    /**
     * Address last given to createBond; only events for this address update connectedDevice and
     * maybeConnected, and only its bond triggers an automatic A2DP connect.
     */
    private static String _sCheckAddress;
    private static WXModule wxModule;
    /**
     * The device at _sCheckAddress while it is connected, or null; show and update use its name in
     * place of sTitle.
     */
    private static BluetoothDevice connectedDevice;

    /**
     * Bound to the main looper so the delayed adapter re-enable in onScanFailed runs on the main
     * thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static BroadcastReceiver btReceiver, usbReceiver;

    private static OTAManager otaManager;
    private static Context sContext;
    /**
     * Keyed by device address, and each address is stored at most once because both writers check
     * for absence before putting.
     */
    private static Hashtable<String, BluetoothDevice> connectedDevices = new Hashtable<>();
    /**
     * Kept so that loadConnectedDevices can close the previous A2DP proxy before asking for a new
     * one.
     */
    private static BluetoothA2dp mBluetoothA2dp;

    /**
     * Becomes true when the createBond device is found or reported connected, and false on its
     * disconnect or when the adapter turns off.
     */
    private static boolean maybeConnected = false;

    public static void start(WXModule module) {
        wxModule = module;
        sContext = module.mUniSDKInstance.getContext();
    }

    /**
     * Entries of connectedDevices are keyed by device address; startListener starts a new map.
     */
    static boolean checkDeviceIsConnected(String address) {
        return connectedDevices.get(address) != null;
    }

    //Scanning
    private static String _lastScanUUID;
    private static boolean _isScanning;
    private static boolean _needRestartToScan;

    private static ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                if (_lastJsCallback != null) {
                    // Results for which Helper.makeResult returns null are not forwarded to JS.
                    JSONObject jsonObject = Helper.makeResult(result);
                    if (jsonObject != null)
                        _lastJsCallback.invokeAndKeepAlive(jsonObject.toString());
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error: " + ex.getMessage());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged, so scan results reach JS only one at a time through
            // onScanResult.
            Log.v(TAG, "onBatchScanResults:" + results.size());
        }

        @Override
        public void onScanFailed(int errorCode) {
            // On registration failure the adapter is power-cycled: off now, on after 3000 ms.
            // Scanning then resumes from the receiver's onStart, so it only works while
            // startListener's receiver is registered. The failed scan is stopped first, so that
            // scan can start it again.
            Launcher.stop();
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                // Restart the adapter; scanning resumes once it reports BT ON
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.disable();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "bluetooth adapter try to enable");
                        _needRestartToScan = true;
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        bluetoothAdapter.enable();
                    }
                }, 3000);
            } else {
                // Every error code other than an application-registration failure is passed on to
                // JS unchanged.
                if (_lastJsCallback != null) {
                    _lastJsCallback.invokeAndKeepAlive(Helper.makeFailedCode(errorCode).toString());
                }
            }
        }
    };

    /**
     * Stores the filter and callback before the _isScanning check, so calling scan again while a
     * scan runs swaps the callback immediately, but a new UUID takes effect only after stop and
     * another scan. A string of length 0 or 1 means no filter, while anything longer must parse as
     * a UUID or UUID.fromString throws.
     */
    public static void scan(String scanUUID, UniJSCallback callback) {
        UUID uuidFilter = null;
        if(scanUUID != null && scanUUID.length() > 1)
            uuidFilter = UUID.fromString(scanUUID);

        _lastScanUUID = scanUUID;
        _lastJsCallback = callback;

        if (_isScanning)
            return;

        _isScanning = true;
        BleScanManager.startScan(uuidFilter, mScanCallback);
        // Devices already connected over A2DP are reported to the bond callback as "connected"
        // each time a scan actually starts.
        loadConnectedDevices();
    }

    public static void stop() {
        // Does nothing when no scan is running, which lets onScanFailed call stop unconditionally.
        if (_isScanning == false)
            return;

        BleScanManager.stopScan(mScanCallback);
        _isScanning = false;
    }

    private static String sTitle, sContent;

    public static void setNotificationData(String title, String content) {
        sTitle = title;
        sContent = content;
    }

    private static boolean isShowNotification;
    /**
     * With isShow true, the notification title is the connected device's name when one is set and
     * sTitle otherwise; with isShow false, the notification is removed and later update calls do
     * nothing.
     */
    public static void show(boolean isShow) {
        if(isShow) {
            isShowNotification = true;
            boolean hasConnectedDevice = connectedDevice != null;
            String name = hasConnectedDevice ? connectedDevice.getName() : sTitle;
            NotificationHelper.showLauncherNotification(sContext, hasConnectedDevice, name, sContent);
        }
        else {
            isShowNotification = false;
            NotificationHelper.removeLauncherNotification(sContext);
        }
    }

    /**
     * Re-posts the notification with the current device name only while show(true) is in effect.
     */
    public static void update() {
        if(isShowNotification) {
            boolean hasConnectedDevice = connectedDevice != null;
            String name = hasConnectedDevice ? connectedDevice.getName() : sTitle;
            NotificationHelper.showLauncherNotification(sContext, hasConnectedDevice, name, sContent);
        }
    }

    //Bonding

    private static void invokeCallBack(int code, int state, String info, String deviceId) {
        if (_bondJsCallback == null)
            return;

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("state", state);
            jsonObject.put("info", info);
            jsonObject.put("deviceId", deviceId);
            wxModule.mUniSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "invokeCallBack:" + jsonObject.toString());
                    _bondJsCallback.invokeAndKeepAlive(jsonObject.toString());
                }
            });
        } catch (final JSONException e) {
            e.printStackTrace();
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Same delivery as invokeCallBack, but the JSON carries the USB vendor and product ids instead
     * of a device address.
     */
    private static void invokeUsbCallBack(int code, int state, String info, int vid, int pid) {
        if (_usbJsCallback == null)
            return;

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("state", state);
            jsonObject.put("info", info);
            jsonObject.put("vid", vid);
            jsonObject.put("pid", pid);
            wxModule.mUniSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "invokeCallBack:" + jsonObject.toString());
                    _usbJsCallback.invokeAndKeepAlive(jsonObject.toString());
                }
            });
        } catch (final JSONException e) {
            e.printStackTrace();
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Follows one of three paths: an unbonded device starts bonding and is connected later from
     * onBond, a bonded device already in connectedDevices is marked connected without
     * reconnecting, and a bonded device that is not connected gets an A2DP connect. A device that
     * is still bonding gets none of these.
     */
    public static void createBond(String deviceAddress) {
        _sCheckAddress = deviceAddress;

        Log.d(TAG, "createBond ");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice remoteDevice = adapter.getRemoteDevice(deviceAddress);
        if (remoteDevice == null) {
            invokeCallBack(-1, -1, "getRemoteDevice is null", deviceAddress);
            return;
        }

        boolean needBond = remoteDevice.getBondState() == BluetoothDevice.BOND_NONE;
        if (needBond) {
            remoteDevice.createBond();
        } else if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            if (checkDeviceIsConnected(deviceAddress)) {
                Launcher.maybeConnected = true;
                Launcher.connectedDevice = remoteDevice;
            } else {
                connectBT(remoteDevice);
            }
        }
    }

    /**
     * Opens a short-lived A2DP proxy only to request the connection; the result arrives later as
     * an ACL event in the receiver's onConnect.
     */
    private static void connectBT(BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(sContext, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.d(TAG, "connectBT onServiceConnected:" + profile + ",state:" + proxy.getConnectionState(device));
                BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                try {
                    // BluetoothA2dp.connect is hidden, so it is called through reflection
                    Method connect = a2dp.getClass().getMethod("connect", BluetoothDevice.class);
                    connect.invoke(a2dp, device);
                } catch (Exception e) {
                    e.printStackTrace(); // 可能有异常
                }
                // The proxy is closed right after the connect request, so this listener keeps no
                // profile connection open.
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.d(TAG, "connectBT onServiceDisconnected:" + profile);
            }
        }, BluetoothProfile.A2DP);

    }

    /**
     * The callback is always replaced, but the receiver and a fresh connectedDevices map are
     * created only when no receiver exists, so repeated calls just change where events go.
     */
    public static void startListener(UniJSCallback callback) {
        _bondJsCallback = callback;
        if (btReceiver != null)
            return;

        connectedDevices = new Hashtable<>();
        btReceiver = new BluetoothReceiver() {
            @Override
            public void onStart() {
                Log.d(TAG, "BT ON");
                // Set by the delayed re-enable in onScanFailed, so this resumes the scan with the
                // stored UUID and callback after the power-cycle.
                if (_needRestartToScan) {
                    Launcher.scan(_lastScanUUID, _lastJsCallback);
                }
            }

            @Override
            public void onStop() {
                Log.d(TAG, "BT OFF");
                maybeConnected = false;
            }

            @Override
            public void onBond(BluetoothDevice device) {
                Log.d(TAG, "ACTION_BOND_STATE_CHANGED BOND:" + device.getAddress());

                // Every bond is reported to JS with state 2, whatever the address.
                Launcher.invokeCallBack(0, 2, "bond", device.getAddress());
                //Connect the device that createBond was called for
                if (device.getAddress().equals(_sCheckAddress)) {
                    connectBT(device);
                }
            }

            @Override
            public void onBondFailed(BluetoothDevice device) {
                //failed
                Launcher.invokeCallBack(0, 3, "bondFailed", device.getAddress());
            }

            @Override
            public void onDisconnect(BluetoothDevice device) {
                String btAddress = device.getAddress();
                Log.d(TAG, "ACL DISCONNECTED:" + btAddress);
                // Any device's disconnect is reported to JS, but only the createBond device clears
                // connectedDevice.
                if (btAddress.equals(_sCheckAddress)) {
                    maybeConnected = false;
                    connectedDevice  = null;
                }
                Launcher.invokeCallBack(0, 0, "disconnected", btAddress);

                if (connectedDevices.get(btAddress) != null) {
                    connectedDevices.remove(btAddress);
                }
            }

            @Override
            public void onConnect (BluetoothDevice device) {
                Log.d(TAG, "ACL CONNECTED:" + device.getAddress());
                String btAddress = device.getAddress();
                if (btAddress.equals(_sCheckAddress)) {
                    maybeConnected = true;
                    connectedDevice = device;
                }
                Launcher.invokeCallBack(0, 1, "connected", btAddress);

                // A device already known from the A2DP query is not stored twice.
                if (connectedDevices.get(btAddress) == null) {
                    connectedDevices.put(btAddress, device);
                }
            }
        };

        try {
            // A registration failure is only logged.
            sContext.registerReceiver(btReceiver, BluetoothReceiver.buildFilter());
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage());
        }
    }


    /**
     * Same pattern as startListener: the callback is always replaced, and the receiver is
     * registered only once.
     */
    public static void startUsbListener(UniJSCallback callback) {
        _usbJsCallback = callback;
        if (usbReceiver != null)
            return;

        usbReceiver = new UsbConnectionReceiver() {
            @Override
            public void onConnect(UsbDevice usbDevice) {
                if(usbDevice != null) {
                    invokeUsbCallBack(0, 1, "connected", usbDevice.getVendorId(), usbDevice.getProductId());
                }
            }

            @Override
            public void onDisconnect(UsbDevice usbDevice) {
                if(usbDevice != null) {
                    Launcher.invokeUsbCallBack(0, 0, "disconnected", usbDevice.getVendorId(), usbDevice.getProductId());
                }
            }
        };

        try {
            sContext.registerReceiver(usbReceiver, UsbConnectionReceiver.buildFilter());
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage());
        }
    }

    private static boolean isOpenBtListener = false;
    /**
     * Once loadConnectedDevices has passed its permission check, isOpenBtListener stays true, so
     * later calls here do nothing; scan calls loadConnectedDevices directly and is not limited
     * this way.
     */
    public static void openBluetoothListener() {
        //load the devices already connected through the A2DP proxy
        if (isOpenBtListener)
            return;

        loadConnectedDevices();
    }

    public static void loadConnectedDevices() {
        // From Android 12 on, BLUETOOTH_CONNECT must be granted; without it the method returns
        // before setting isOpenBtListener, so openBluetoothListener can try again later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if(ActivityCompat.checkSelfPermission(sContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return;
        }

        isOpenBtListener = true;
        // Closes the previous proxy so each call holds at most one A2DP proxy.
        if (mBluetoothA2dp != null) {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
            mBluetoothA2dp = null;
        }
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(sContext, new BluetoothListener() {
            @Override
            public boolean onConnect(BluetoothProfile proxy) {
                mBluetoothA2dp = (BluetoothA2dp) proxy;
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                for (BluetoothDevice device : devices) {
                    String btAddress = device.getAddress();
                    // Only addresses not yet in the map are reported, so repeated loads do not
                    // send duplicate "connected" events for the same device.
                    if (connectedDevices.get(btAddress) == null) {
                        connectedDevices.put(btAddress, device);
                        Log.i(TAG, "test::conneted btAddress:" + btAddress);
                        invokeCallBack(0, 1, "connected", btAddress);
                    }
                }
                return false;
            }

            @Override
            public void onDisconnect() {
                Log.d(TAG, "BT PROXY SERVICE DISCONNECTED");
                // When the proxy service goes away, the whole map is cleared, including entries
                // added by ACL events.
                connectedDevices.clear();
            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Clearing btReceiver, even when unregistering throws, lets a later startListener register a
     * new receiver with a new map.
     */
    public static void stopListener() {
        try {
            if (btReceiver != null) {
                sContext.unregisterReceiver(btReceiver);
                btReceiver = null;
            }
        } catch (Throwable t) {
            btReceiver = null;
            Log.e(TAG, t.getMessage());
        }
    }

    public static void stopUsbListener() {
        try {
            if (usbReceiver != null) {
                sContext.unregisterReceiver(usbReceiver);
                usbReceiver = null;
            }
        } catch (Throwable t) {
            usbReceiver = null;
            Log.e(TAG, t.getMessage());
        }
    }

    /**
     * If the adapter is off, it is enabled and the calling thread blocks for 3000 ms before the
     * bonded devices are read. The address must equal the device's address string exactly to
     * match.
     */
    public static void removeBondDevice(String deviceAddress){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        int bluetoothState = bluetoothAdapter.getState();
        if (bluetoothState == BluetoothAdapter.STATE_OFF) {
            bluetoothAdapter.enable();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equals(deviceAddress)) {
                    unpairDevice(device);
                }
            }
        }
    }

    /**
     * Errors from the reflective call are logged and the bond is left as it was.
     */
    private static void unpairDevice(BluetoothDevice device) {
        try {
            // BluetoothDevice.removeBond is hidden, so it is called through reflection
            Method m = device.getClass().getMethod("removeBond");
            m.invoke(device);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
