/*
 * Bridges a uni-app JS layer to one USB HID device at a time, through Android's UsbManager. The JS
 * side lists devices, opens one by vendor and product id, sends data and runs firmware updates.
 * Opening may wait for a permission dialog, whose result comes back to a broadcast receiver.
 * Device data, state changes and OTA progress all go back to JS through callbacks run on the UI
 * thread. During an update, a worker thread posts messages to a separate looper thread, and its
 * callback turns them into progress reports.
 */
package com.melvelin.uniplugin_btnotify;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.galvozo.utils.ParserUtils;
import com.pelmeVo.Odt_api;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.melvelin.models.UsbHidDevice;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UsbHidDeviceManager {
    private static final String TAG = "UsbHidDeviceManager";

    private WXModule wxModule = null;
    private Context sContext = null;
    /**
     * Refilled from the UsbManager on every list or open call, so it may lag behind devices
     * plugged in since then.
     */
    private HashMap<String,UsbDevice> deviceList = null;
    private UsbManager manager = null;
    /**
     * The single current device, or null when none is open; every send and OTA entry point
     * silently does nothing while it is null.
     */
    private UsbHidDevice mDevice = null;
    private UniJSCallback _openJsCallback; //打开设备的 JS 的回调
    private UniJSCallback _jsMessageCallback; //收发消息的 JS 回调

    private UniJSCallback _otaJsCallback; //OTA进度的 JS 回调
    private UniJSCallback _jsStateChangedCallback; //状态改变的 JS 回调

    private XOtaThread mOtaThread;
    public static final int MESSAGE_OTA_FINISH = 1;
    public static final int MESSAGE_OTA_FAILED = 2;
    public static final int MESSAGE_OTA_OK = 3;

    private Handler otaHandler;

    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";

    /**
     * Maps the worker's message codes to the status sent to JS: finish gives 0, failure -1 and
     * progress 1, with msg.obj as the progress value. For example, a progress message carrying 37
     * becomes makeUsbOtaData(1, 37); finish and failure carry -1.
     */
    private final Handler.Callback otaCallback = (Message msg) -> {
        int status = -1;
        switch (msg.what) {
            case MESSAGE_OTA_FINISH:
                status = 0;
                break;
            case MESSAGE_OTA_FAILED:
                break;
            case MESSAGE_OTA_OK:
                status = 1;
                break;
        }
        String msgData = Helper.makeUsbOtaData(status, (Integer) msg.obj).toString();

        invokeOnUiThread(_otaJsCallback, msgData, true);
        return true;
    };

    /*初始化*/
    public void init(WXModule module) {
        // Has to run before any other method, since each of them uses manager or wxModule.
        wxModule = module;
        sContext = module.mUniSDKInstance.getContext();
        manager = (UsbManager) sContext.getSystemService(Context.USB_SERVICE);
    }

    //===============================发送设备给到JS层===============================================================
    /*获取UsbDevice列表*/
    public void getHidDeviceList(UniJSCallback jsCallback) {
        deviceList = manager.getDeviceList();
        // Each device gets its own kept-alive callback call, so JS receives one JSON message per
        // device, and none when no device is attached.
        for (UsbDevice usbDevice : deviceList.values()) {
            JSONObject jsData = Helper.makeUsbDeviceData(usbDevice);
            jsCallback.invokeAndKeepAlive(jsData.toString());
        }
    }

    //===============================打开设备====================================
    /*通过vid和pid打开usb设备*/
    public void openDevice(int vid, int pid, UniJSCallback jsCallback) {
        _openJsCallback = jsCallback;

        deviceList = manager.getDeviceList();
        for (String key : deviceList.keySet()) {
            UsbDevice usb = deviceList.get(key);
            // Only the first device that matches both ids is used; the loop ends at the return
            // below.
            if (usb.getVendorId() == vid && usb.getProductId() == pid) {
                closeDevice();      // a device opened before is released first
                mDevice = new UsbHidDevice(usb);
                // Outgoing bytes are reported to JS as type 0 and incoming bytes as type 1.
                mDevice.setDataDelegate(new UsbHidDevice.DataDelegate() {
                    @Override
                    public void onWriteData(byte[] data) {
                        invokeReceiveData(0, data);
                    }

                    @Override
                    public void onReceiveData(byte[] data) {
                        invokeReceiveData(1, data);
                    }
                });
                connectDevice();    //尝试打开设备
                return;
            }
        }
        // Reached only when no attached device matches; the pending open callback receives code 1.
        invokeStateChange(Helper.makeUsbConnectionResult(1,"打开失败").toString());
    }
    /****************************通过Device对象来处理权限，尝试打开设备*****************************/
    private void connectDevice() {
        UsbDevice usbDevice = mDevice.getUsbDevice(); // 获取通过vid和pid搜索到的第一个usb设备
        // Without permission, the open finishes asynchronously in mUsbReceiver once the user
        // answers the system dialog; with permission it opens at once.
        if (!manager.hasPermission(usbDevice)) { // 判断有无权限
            // 获取使用权
            PendingIntent permissionIntent = PendingIntent.getBroadcast(sContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
            IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
            // Attach and detach broadcasts are also delivered to the receiver, but onReceive acts
            // only on the permission action.
            permissionFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            permissionFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            sContext.registerReceiver(mUsbReceiver, permissionFilter);
            manager.requestPermission(usbDevice, permissionIntent);  // 请求访问USB设备
        } else{
            openDevice();
        }
    }
    /*广播接收者，监听弹窗是否允许此设备连接*/
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {  //  监听是否允许连接
                synchronized (this) {
                    // The receiver unregisters itself on the first permission broadcast, so each
                    // permission request needs a fresh registration in connectDevice.
                    sContext.unregisterReceiver(mUsbReceiver);
                    if (mDevice != null && manager.hasPermission(mDevice.getUsbDevice())) {
                        openDevice(); //弹窗点击了允许连接此设备
                    } else {
                        // Also reached when mDevice was cleared while the dialog was open; code 2
                        // tells JS that permission was missing, as opposed to code 1 for a failed
                        // open.
                        String failedOpen = Helper.makeUsbConnectionResult(2,"无设备访问权限").toString();
                        invokeStateChange(failedOpen);
                    }
                }
            }
        }
    };
    private void openDevice() {
        UsbDevice usbDevice = mDevice.getUsbDevice(); // 获取通过vid和pid搜索到的第一个usb设备
        UsbDeviceConnection connection = manager.openDevice(usbDevice);
        if (connection != null) {
            mDevice.connected(connection);
            String successJson = Helper.makeUsbConnectionResult(0,"打开成功").toString();
            invokeStateChange(successJson);
        } else {
            // A device that cannot be opened is dropped, so later sends and OTA calls see no
            // device.
            mDevice=null;
            String failedOpen = Helper.makeUsbConnectionResult(1,"打开失败").toString();
            invokeStateChange(failedOpen);
        }
    }

    //===============================发送数据===============================================================
    /*发送数据*/
    public void sendData(byte[] data) {
        // Leaves update state before every normal send. With no open device nothing is sent.
        if (mDevice != null) {
            mDevice.setUpdateState(false);
            mDevice.sendData(data);
        }
    }
    //===============================OTA===============================================================
    /*升级状态*/
    public void usbDeviceToUpdateState(UniJSCallback jsCallback) {
        if (mDevice != null) {
            mDevice.setUpdateState(true);
            // The update library is re-initialised with the current device and connection before
            // each request, because the OTA thread and the version query re-initialise it too.
            Odt_api.getInstance().odt_init(mDevice.getUsbDevice(),mDevice.getDeviceConnection());
            int state = Odt_api.getInstance().toUpdateState();
            // The state number is sent as a string through a one-shot callback.
            invokeOnUiThread(jsCallback, state+"", false);
        }

    }
    /*USB设备供应商ID、产品ID获取*/
    public void getUsbDeviceOtaVidAndPid(UniJSCallback jsCallback) {
        if (mDevice != null) {
            mDevice.setUpdateState(true);
            // Blocks the calling thread for 500 ms after switching to update state and before
            // reading flash.
            SystemClock.sleep(500);
            Odt_api.getInstance().odt_init(mDevice.getUsbDevice(),mDevice.getDeviceConnection());
            byte[] flashData = Odt_api.getInstance().getFlash252kbData();
            // When no flash data is returned, the callback is never invoked.
            if (flashData != null) {
                invokeOnUiThread(jsCallback, ParserUtils.bytesToHex(flashData, false), false);
            }
        }

    }
    /*OTA 升级开始*/
    public void usbDeviceOtaStart(String filePath,UniJSCallback jsOtaCallback) {
        // Stored even when no device is open, so later progress reports go to the newest callback.
        _otaJsCallback = jsOtaCallback;
        if (mDevice != null) {
            mDevice.setUpdateState(true);
            if (mOtaThread != null) {
                mOtaThread.signalShutdown();
                mOtaThread = null;
            }
            // The looper must exist before the worker starts, since the worker posts to otaHandler
            // from run.
            startOtaThread();
            mOtaThread = new XOtaThread(filePath);
            mOtaThread.start();
        }
    }
    //===============================================================================
    public void onOtaProgress(int progress) {
        // Sends status 1 straight to the UI thread, without going through the OTA looper.
        String successOta = Helper.makeUsbOtaData(1,progress).toString();
        invokeOnUiThread(_otaJsCallback, successOta,true);
    }

    public class XOtaThread extends Thread {
        protected boolean shouldDie = false;
        private String mPath;
        // Taken when the update starts: a device closed before run makes the transfers fail.
        private final UsbDevice mUsbDevice = mDevice.getUsbDevice();
        private final UsbDeviceConnection mConnection = mDevice.getDeviceConnection();

        public XOtaThread(String path) {
            mPath = path;
        }

        @Override
        public void run() {
            int ok = 0;
            ArrayList<Byte> ota_data_service = new ArrayList<Byte>();
            Odt_api.getInstance().odt_init(mUsbDevice, mConnection);
            // The file is streamed only after a handshake that returns 0; any other result skips
            // straight to the failure message.
            ok = Odt_api.getInstance().odt_cmd_handshake(ota_data_service);
            if (ok == 0) {
                File file = new File(mPath);
                if (file.exists()) {
                    try {
                        InputStream is = new FileInputStream(file);
                        int status;
                        try {
                            // Passing this lets the update library report progress through
                            // onOtaProgress on this thread object.
                            status = Odt_api.getInstance().update(is,this);
                        } catch (Throwable updateError) {
                            // If update throws, the stream is still closed before the error is
                            // rethrown, and a close failure is attached as suppressed; an
                            // IOException then reaches the outer catch and yields -1.
                            try {
                                is.close();
                            } catch (Throwable closeError) {
                                updateError.addSuppressed(closeError);
                            }
                            throw updateError;
                        }
                        // Any non-zero status from update counts as failure.
                        if (status != 0) {
                            ok = -1;
                        }
                        // a failed close after the update does not change the result
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        ok = -1;
                        e.printStackTrace();
                    }
                } else {
                    ok = -1;
                }
            }

            if (ok == 0) {
                // Exactly one final message is posted per run, after the whole transfer, with -1
                // as its progress value.
                otaHandler.obtainMessage(MESSAGE_OTA_FINISH, -1).sendToTarget();
            } else {
                otaHandler.obtainMessage(MESSAGE_OTA_FAILED, -1).sendToTarget();
            }
        }

        public void signalShutdown() {
            shouldDie = true;
            // Interrupting wakes the thread if it is blocked in a call that responds to
            // interruption.
            interrupt();
        }

        public void onOtaProgress(int i) {
            // The progress int is boxed into msg.obj and unboxed in otaCallback; for example, 50
            // reaches JS as status 1 with progress 50.
            otaHandler.obtainMessage(MESSAGE_OTA_OK, i).sendToTarget();
        }
    }

    //===============================释放设备===============================================================
    /*关闭设备*/
    public void closeDevice(){
        // 释放
        if (mDevice != null) {
            // Called by openDevice before each new device, so at most one device stays held.
            mDevice.release();
            mDevice = null;
        }
    }


    //===============================注册监听===============================================================
    public void registerListener(UniJSCallback jsMessageCallback, UniJSCallback jsStateChangedCallback) {
        // Replaces any earlier listeners; passing null turns that kind of delivery off.
        _jsMessageCallback = jsMessageCallback;
        _jsStateChangedCallback = jsStateChangedCallback;
    }


    //===============================传递数据到JS层===============================================================
    /*状态改变回调*/
    private void invokeStateChange(String data) {
        // The open callback is one-shot: it receives only the first state change after openDevice
        // and is then cleared, while the state listener receives every change.
        if (_openJsCallback != null) {
            invokeOnUiThread(_openJsCallback, data, false);
            _openJsCallback = null;
        }

        if (_jsStateChangedCallback == null) return;
        invokeOnUiThread(_jsStateChangedCallback, data, true);
    }
    /*消息接收回调*/
    private void invokeReceiveData(int type, byte[] data) {
        if (_jsMessageCallback == null) return;
        // Data arriving after the device is closed is dropped, because the vid and pid come from
        // mDevice.
        if (mDevice == null) return;
        int vid = mDevice.getUsbDevice().getVendorId();
        int pid = mDevice.getUsbDevice().getProductId();
        JSONObject jsData = Helper.makeUsbData(type, ParserUtils.bytesToHex(data, false), vid, pid);
        invokeOnUiThread(_jsMessageCallback, jsData.toString(), true);
    }

    /*通过 WXModule 实现的向 JS 发消息的方法*/
    private void invokeOnUiThread(final JSCallback jsCallback, final String data, final boolean keep) {
        // Always pass-forwarding to invoke ui thread.
        if (wxModule == null || jsCallback == null) return;
        wxModule.mUniSDKInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kept-alive callbacks can fire again; plain invoke lets JS drop the callback
                // after one call.
                if (keep) {
                    jsCallback.invokeAndKeepAlive(data);
                } else {
                    jsCallback.invoke(data);
                }
            }
        });
    }

    public void startOtaThread() {
        // Each call starts a new looper thread and replaces otaHandler; the previous looper ends
        // once its pending messages are delivered.
        if (otaHandler != null) {
            otaHandler.getLooper().quitSafely();
        }
        HandlerThread otaThread = new HandlerThread("OTA_THREAD");
        otaThread.start();
        // Messages from XOtaThread are handled on this looper by otaCallback, which then hands
        // them to the UI thread.
        otaHandler = new Handler(otaThread.getLooper(), otaCallback);
    }
}
