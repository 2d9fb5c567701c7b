/*
 * Exposes Bluetooth scanning, notification display, accessory verification and SPP, BLE and USB
 * HID operations to uni-app JavaScript as a destroyable module. Most methods return early unless
 * the SDK instance's context is an Activity, then hand off to the static Launcher or to one of
 * three connection managers. Those managers are created in initialize, so it must run before any
 * SPP, BLE or USB method. Scanning has two stages: scan stores the uuid and callback and checks
 * location services and runtime permissions, then scans at once or waits for
 * onRequestPermissionsResult to run doScan on the UI thread.
 */
package com.melvelin.uniplugin_btnotify;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.galvozo.mz_vvi.MzVvi;
import com.galvozo.utils.ParserUtils;
import com.meizu.notification.NotificationHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BluetoothNotifyModule extends UniDestroyableModule {

    /**
     * Kept from the latest scan call so that a delayed scan and the -1/-2 error replies use the
     * same uuid and callback.
     */
    private String _uuid;
    private UniJSCallback _jsCallback;
    private SppDeviceConnectionManager _sppDeviceConnectionManager;
    private UsbHidDeviceManager _usbHidDeviceManager;
    private JLBleConnectionManager _jlBleConnectionManager;

    private final static String TAG = "BluetoothNotifyModule";

    private final static String HARMONY_OS = "harmony";

    public String CONTENT = "content";
    public String TITLE = "title";

    /**
     * Returns true only when every needed permission is already granted. Otherwise it requests the
     * missing ones under request code PERMISSION and returns false, so the scan resumes only in
     * onRequestPermissionsResult. Below API 23 there are no runtime permissions, so it returns
     * true at once. From API 31 (S) the set also needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
     * earlier versions need only the two location permissions.
     */
    protected boolean initPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            boolean state = true;
            List<String> permissionList = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionList = new ArrayList<>(Arrays.asList(BLUETOOTH_PERMISSION));
            } else {
                permissionList = new ArrayList<>(Arrays.asList(LOCATION_PERMISSION));
            }

            // 将已授权的权限移除掉
            for (int index = permissionList.size() - 1; index >= 0; index--) {
                if (ContextCompat.checkSelfPermission(context, permissionList.get(index)) == PackageManager.PERMISSION_GRANTED) {
                    permissionList.remove(index);
                }
            }

            if (!permissionList.isEmpty()) {
                state = false;
                // The cast needs an Activity context; scan checks for one before it gets here.
                ActivityCompat.requestPermissions(
                        ((Activity) context),
                        permissionList.toArray(new String[0]),
                        PERMISSION
                );
                Log.d(TAG, "请求权限：" + JSONObject.toJSONString(permissionList));
            }

            return state;
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult, so replies to other permission requests
     * are ignored.
     */
    private final int PERMISSION = 101;
    protected final int LOCATION_SERVER = 102;

    private String[] LOCATION_PERMISSION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private String[] BLUETOOTH_PERMISSION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    @UniJSMethod(uiThread = true)
    public void initialize() {
        // The Launcher is started before the managers, which all receive this module. The
        // Bluetooth and USB listeners are stopped at the end of setup; rigisterBTReceiver and
        // rigisterUsbReceiver start them again with a callback.
        Launcher.start(this);
        _sppDeviceConnectionManager = new SppDeviceConnectionManager();
        _sppDeviceConnectionManager.init(this);
        _usbHidDeviceManager = new UsbHidDeviceManager();
        _usbHidDeviceManager.init(this);
        _jlBleConnectionManager = new JLBleConnectionManager();
        _jlBleConnectionManager.init(this);

        Launcher.stopListener();
        Launcher.stopUsbListener();

    }
    @UniJSMethod(uiThread = true)
    public void scan(String uuid, final UniJSCallback callback) {
        // Stored in fields because the scan may run later from onRequestPermissionsResult, and
        // checkLocServiceEnable reports through the same callback.
        _uuid = uuid;
        _jsCallback = callback;

        // Without an Activity the call returns silently and the callback is never invoked.
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // When location is off, checkLocServiceEnable has already sent {"code":-2}. When
        // permissions are missing, nothing is sent here and the permission result decides.
        if (checkLocServiceEnable(mUniSDKInstance.getContext())){
            //打开定位权限检测
            if (initPermissions(mUniSDKInstance.getContext())) {
                //权限都已经有了，那么直接调用SDK
                doScan();
            }
        }

    }

    private void doScan(){
        Log.d(TAG, "scan:" + _uuid);
        Launcher.scan(_uuid, _jsCallback);
    }

    @UniJSMethod(uiThread = true)
    public void stop() {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        Launcher.stop();
    }

    @UniJSMethod(uiThread = true)
    public void createBond(String device) {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        Launcher.createBond(device);
    }

    @UniJSMethod(uiThread = true)
    public void rigisterBTReceiver(UniJSCallback callback) {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // The receiver callback is registered before the Bluetooth listener is opened.
        Launcher.startListener(callback);
        Launcher.openBluetoothListener();
    }

    @UniJSMethod(uiThread = true)
    public void rigisterUsbReceiver(UniJSCallback callback) {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        Launcher.startUsbListener(callback);
    }

    @UniJSMethod(uiThread = true)
    public void hide() {
        Launcher.show(false);
    }

    @UniJSMethod(uiThread = true)
    public void show(JSONObject content, UniJSCallback callback) {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // The title and content keys are read from the JavaScript object; fastjson's getString
        // gives null for a missing key.
        Launcher.setNotificationData(content.getString(TITLE), content.getString(CONTENT));
        Launcher.show(true);
    }

    @UniJSMethod(uiThread = true)
    public void verifyAccessoryData(String accessoryDataStr, String chipId, UniJSCallback callback) {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        // Both hex strings are turned into bytes by ParserUtils.toByteArray. The outcome goes back
        // as the string "1" or "0", not as a boolean.
        boolean ok = MzVvi.verifyAccessoryData(
                ParserUtils.toByteArray(accessoryDataStr),
                ParserUtils.toByteArray(chipId));

        callback.invoke(ok ? "1" : "0");
    }

    @UniJSMethod(uiThread = true)
    public void checkDeviceIsConnected(String device, UniJSCallback callback) {
        if (!(mUniSDKInstance.getContext() instanceof Activity))
            return;

        // Same "1"/"0" string convention as verifyAccessoryData.
        callback.invoke(Launcher.checkDeviceIsConnected(device) ? "1" : "0");
    }

    @UniJSMethod(uiThread = true)
    public void loadConnectedDevices() {
        if (!(mUniSDKInstance.getContext() instanceof Activity))
            return;
        Launcher.loadConnectedDevices();
    }

    @UniJSMethod(uiThread = true)
    public void removeBondDevice(String deviceId) {
        if (!(mUniSDKInstance.getContext() instanceof Activity))
            return;
        Launcher.removeBondDevice(deviceId);
    }

    @UniJSMethod(uiThread = true)
    public void dismiss() {
        // Lets JavaScript trigger the same teardown that the framework calls through destroy.
        destroy();
    }

    @Override
    public void destroy() {
        // Only the SPP manager is torn down here; there is none before initialize.
        NotificationHelper.removeLauncherNotification(mUniSDKInstance.getContext());
        if (_sppDeviceConnectionManager != null) {
            _sppDeviceConnectionManager.destroy();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the reply to this module's own request code is handled.
        if (requestCode == PERMISSION) {
            List<Integer> unauthorized = new ArrayList<>();
            // Android delivers an empty grantResults array when the request is interrupted. In
            // that case every requested permission is counted as unauthorized.
            if (grantResults.length > 0) {
                for (int index = 0; index < grantResults.length; index++) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        unauthorized.add(index);
                    }
                }

                if (unauthorized.isEmpty()) {
                    Log.i(TAG, "同意申请");
                    // doScan is posted to the UI thread, matching the uiThread setting of scan.
                    mUniSDKInstance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doScan();
                        }
                    });
                    return;
                }
            } else {
                for (int index = 0; index < permissions.length; index++) {
                    unauthorized.add(index);
                }
            }

            Log.i(TAG, "拒绝申请");
            // Failure reply, for example
            // {"code":-1,"permissions":["android.permission.BLUETOOTH_SCAN"]} when only that
            // permission was denied.
            org.json.JSONObject result = new org.json.JSONObject();
            try {
                JSONArray permissionsJson = new JSONArray();
                result.put("code", -1);

                for (int index : unauthorized) {
                    permissionsJson.put(permissions[index]);
                }

                result.put("permissions", permissionsJson);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "未授权权限:" + result.toString());
            // Sent through the callback stored by the last scan call.
            _jsCallback.invoke(result.toString());
        }

    }
    @UniJSMethod(uiThread = true)
    public boolean checkLocServiceEnable(Context context) {
        boolean isOpen;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // 检测GPS和网络定位是否打开
        if (!isOpen && !isNetwork) {
            org.json.JSONObject result = new org.json.JSONObject();
            try {
                result.put("code", -2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            _jsCallback.invoke(result.toString());
            return false;
        }
        return true;
    }

    /**
     * 建立 SPP 连接
     * @param device
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void connectSpp(String device, UniJSCallback callback) {
        // Relies on initialize having created the SPP manager; this method adds no Activity check.
        _sppDeviceConnectionManager.connect(device, callback);
    }

    /**
     * 断开链接
     * @param device
     */
    @UniJSMethod(uiThread = true)
    public void disconnectSpp(String device) {
        _sppDeviceConnectionManager.disconnect(device);
    }

    /***
     * 注册监听
     * @param connectCallback
     * @param dataCallback
     */
    @UniJSMethod(uiThread = true)
    public void registerSppListener(UniJSCallback connectCallback, UniJSCallback dataCallback) {
        _sppDeviceConnectionManager.registerListener(connectCallback, dataCallback);
    }

    /***
     * 通过 SPP 发送消息
     * @param device
     * @param message
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void sendSppData(String device, String message, UniJSCallback callback) {
        _sppDeviceConnectionManager.sendData(device, message, callback);
    }

    /**
     * 连接杰里设备
     * @param device
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void connectJLBle(String device, UniJSCallback callback) {
        // Relies on initialize having created the BLE manager, like the other BLE methods below.
        _jlBleConnectionManager.connect(device, callback);
    }

    /**
     * 断开杰里设备
     * @param device
     */
    @UniJSMethod(uiThread = true)
    public void disconnectJLBle(String device) {
        _jlBleConnectionManager.disconnect(device);
    }

    /**
     * 注册监听
     * @param connectCallback
     * @param dataCallback
     */
    @UniJSMethod(uiThread = true)
    public void registerJLListener(UniJSCallback connectCallback, UniJSCallback dataCallback) {
        _jlBleConnectionManager.registerListener(connectCallback, dataCallback);
    }

    /**
     * 发送杰里数据
     * @param device
     * @param message
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void sendJLBleData(String device, String message, UniJSCallback callback) {
        _jlBleConnectionManager.sendData(device, message, callback);
    }

    @UniJSMethod(uiThread = true)
    public void jLDeviceStartOta(String device, String filePath, UniJSCallback callback) {
        _jlBleConnectionManager.jLDeviceStartOta(device, filePath, callback);
    }

    /**
     * 判断是否是鸿蒙系统
     */
    @UniJSMethod(uiThread = false)
    public boolean isHarmonyOS() {

        // The class is looked up by name through reflection, so the module still loads where that
        // class does not exist. Any failure, such as a missing class or method, is caught and
        // gives false.
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            // Comparing from the constant yields false when the brand is null or not a String.
            return HARMONY_OS.equals(osBrand);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /***
     * 连接 USB 设备
     * @param vid
     * @param pid
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void openDevice(int vid, int pid, UniJSCallback callback) {
        // The device is picked by its numeric USB vendor and product IDs; the outcome is reported
        // through the callback.
        _usbHidDeviceManager.openDevice(vid, pid, callback);
    }

    @UniJSMethod(uiThread = true)
    public void closeDevice() {
        _usbHidDeviceManager.closeDevice();
    }

    @UniJSMethod(uiThread = true)
    public void getHidDeviceList(UniJSCallback callback) {
        _usbHidDeviceManager.getHidDeviceList(callback);
    }

    /**
     * 发送 USB 数据
     * @param data
     */
    @UniJSMethod(uiThread = true)
    public void sendUsbData(String data) {
        // The hex string is converted to bytes before it reaches the USB manager.
        _usbHidDeviceManager.sendData(ParserUtils.toByteArray(data));
    }

    /***
     * 注册监听
     * @param connectCallback
     * @param dataCallback
     */
    @UniJSMethod(uiThread = true)
    public void registerUsbListener(UniJSCallback connectCallback, UniJSCallback dataCallback) {
        _usbHidDeviceManager.registerListener(connectCallback, dataCallback);
    }


    @UniJSMethod(uiThread = true)
    public void usbDeviceOtaStart(String filePath, UniJSCallback callback) {
        _usbHidDeviceManager.usbDeviceOtaStart(filePath, callback);
    }

    @UniJSMethod(uiThread = true)
    public void getUsbDeviceOtaVidAndPid(UniJSCallback callback) {
        _usbHidDeviceManager.getUsbDeviceOtaVidAndPid(callback);
    }

    @UniJSMethod(uiThread = true)
    public void usbDeviceToUpdateState(UniJSCallback callback) {
        _usbHidDeviceManager.usbDeviceToUpdateState(callback);
    }
}
