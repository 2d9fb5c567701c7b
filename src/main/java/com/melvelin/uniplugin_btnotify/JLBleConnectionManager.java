/*
 * Connects a uni-app JS layer to BLE devices and runs firmware upgrades on them. connect keeps one
 * BleDevice per address in _deviceDict, and that device's connection callbacks report through
 * invokeStateChange. invokeStateChange answers the one-shot connect callback once, then the
 * persistent state listener. sendData writes bytes and reports the write result, while
 * notifications arrive through bleEventCallback and go to the message listener. For OTA,
 * jLDeviceStartOta starts a handler thread and a worker thread; upgrade callbacks post messages to
 * otaHandler, whose callback turns them into states for the OTA JS callback. init must run first,
 * and every JS callback is delivered through invokeOnUiThread.
 */
package com.melvelin.uniplugin_btnotify;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.galvozo.utils.ParserUtils;
import com.jieli.ble.BleManager;
import com.jieli.ble.interfaces.BleEventCallback;
import com.jieli.ble.interfaces.OnWriteDataCallback;
import com.jieli.ble.model.BleDevice;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.otasdk.tool.ota.OTAManager;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONObject;

public class JLBleConnectionManager {

    /**
     * Set on each connect call and cleared by invokeStateChange after its first report, so it
     * fires at most once.
     */
    private UniJSCallback _jsOnceConnectionCallback = null; //JS单次连接结果回调
    private UniJSCallback _jsMessageCallback = null; //JS消息回调
    private UniJSCallback _jsStateChangedCallback = null; //JS连接状态改变回调
    private UniJSCallback _otaJsCallback;

    /**
     * Keyed by device address: entries are added in connect and removed in disconnect, and
     * sendData and disconnect return early for addresses not in it.
     */
    private Hashtable<String, BleDevice> _deviceDict = null;

    private WXModule _wxModule = null;
    private Context sContext = null;
    /**
     * Static, so every instance shares it, and each init call overwrites it.
     */
    private static OTAManager otaManager;
    private XOtaThread mOtaThread;

    public JLBleConnectionManager() {
        _deviceDict = new Hashtable<>();
    }

    /**
     * Must precede connect and OTA, because connect builds devices with sContext and the OTA
     * thread uses otaManager. Registering bleEventCallback here is what lets notifications reach
     * JS.
     */
    public void init(WXModule wxModule) {
        this._wxModule = wxModule;
        this.sContext = wxModule.mUniSDKInstance.getContext();
        CommonUtil.setMainContext(this.sContext);
        otaManager = OTAManager.Companion.getInstance(sContext);
        BleManager.getInstance().registerBleEventCallback(bleEventCallback);
    }

    public void connect(String address, UniJSCallback callback) {

        this._jsOnceConnectionCallback = callback;
        BleDevice bleDevice = this._deviceDict.get(address);
        // A new address gets a device whose callbacks report state 0 on disconnect and 1 on
        // connect, in the same format as the other connection results.
        if (bleDevice == null) {
            bleDevice = new BleDevice(address, sContext);
            bleDevice.setConnectionStateCallback(new BleDevice.ConnectionStateCallback() {
                @Override
                public void onDisconnected() {
                    JSONObject info = Helper.makeSppConnectionResult(0, address);
                    JLBleConnectionManager.this.invokeStateChange(info.toString());
                }

                @Override
                public void onConnected() {
                    JSONObject info = Helper.makeSppConnectionResult(1, address);
                    JLBleConnectionManager.this.invokeStateChange(info.toString());
                }
            });
            this._deviceDict.put(address, bleDevice);
        } else {
            // An already connected device reports 1 at once, which also uses up the one-shot
            // callback, and no new connection is attempted.
            if (bleDevice.isConnected()) {
                JSONObject info = Helper.makeSppConnectionResult(1, address);
                invokeStateChange(info.toString());
                return;
            }
        }

        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // When createConnect returns false, state 0 is reported, so the one-shot callback still
        // gets an answer.
        if(!BleManager.getInstance().createConnect(bleDevice, bluetoothDevice))
            invokeStateChange(Helper.makeSppConnectionResult(0, address).toString());
    }

    public void setCurDevice(String address){
        BleManager.getInstance().setConnectedBtDevice(address);
    }

    public void disconnect(String address) {
        BleDevice bleDevice = this._deviceDict.get(address);
        if(bleDevice == null)
            return;
        // The entry is removed before the disconnect request. A later connect for this address
        // therefore builds a fresh device and callbacks.
        this._deviceDict.remove(address);
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BleManager.getInstance().disconnectBleDevice(bluetoothDevice);
    }

    /**
     * The message string is converted to bytes by ParserUtils.toByteArray. For an unknown address
     * the method returns and jsCallback is never invoked.
     */
    public void sendData(final String address, String message, final UniJSCallback jsCallback) {
        BleDevice bleDevice = this._deviceDict.get(address);
        if(bleDevice == null)
            return;
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BleManager.getInstance().writeDataByBleAsync(
            bluetoothDevice,
            BleManager.BLE_UUID_SERVICE,
            BleManager.BLE_UUID_WRITE,
            ParserUtils.toByteArray(message),
            new OnWriteDataCallback(){

                @Override
                public void onBleResult(BluetoothDevice device, UUID serviceUuid, UUID characterUuid, boolean write, byte[] phoneData) {
                    if (jsCallback != null) {
                        String data= ParserUtils.bytesToHex(phoneData, false);
                        // Write results are reported with 0 as the first argument, -1 for a failed
                        // write. Notifications use 1 instead.
                        JSONObject info = Helper.makeSppData(write ? 0 : -1, address, data);
                        // Invoked without keep-alive, because each write has its own callback.
                        invokeOnUiThread(jsCallback, info.toString(), false);
                    }
                }
            });
    }

    /**
     * Both are kept until replaced and are invoked with keep-alive, so they can fire many times.
     */
    public void registerListener(UniJSCallback messageCallback, UniJSCallback stateChangedCallback) {
        this._jsMessageCallback = messageCallback;
        this._jsStateChangedCallback = stateChangedCallback;
    }

    private void invokeReceiveData(int code, String address, byte[] data) {
        if (this._jsMessageCallback == null) return;
        JSONObject info = Helper.makeSppData(code, address, ParserUtils.bytesToHex(data, false));
        invokeOnUiThread(this._jsMessageCallback, info.toString(), true);
    }

    /**
     * The one-shot callback is answered first and then the listener, and both get the same string.
     * For example, after connect and onConnected, both receive the result for state 1 and that
     * address.
     */
    private void invokeStateChange(String data) {
        if (this._jsOnceConnectionCallback != null) {
            invokeOnUiThread(this._jsOnceConnectionCallback, data, false);
            this._jsOnceConnectionCallback = null;
        }
        if (this._jsStateChangedCallback == null) return;
        invokeOnUiThread(this._jsStateChangedCallback, data, true);
    }

    /**
     * Does nothing if init has not run or the callback is null. With keepCallback set,
     * invokeAndKeepAlive is used, so the JS side can be called again.
     */
    private void invokeOnUiThread(JSCallback callback, String data, boolean keepCallback) {
        if (this._wxModule != null && callback != null) {
            this._wxModule.mUniSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (keepCallback)
                        callback.invokeAndKeepAlive(data);
                    else
                        callback.invoke(data);
                }
            });
        }
    }

    private final BleEventCallback bleEventCallback = new BleEventCallback() {

        @Override
        public void onBleDataNotification(BluetoothDevice device, UUID service, UUID characteristic, byte[] data) {
            super.onBleDataNotification(device, service, characteristic, data);
            // Only data from the notification characteristic is forwarded. It carries code 1,
            // apart from the 0 and -1 used for write results.
            if (BleManager.BLE_UUID_NOTIFICATION.equals(characteristic)) {
                invokeReceiveData(1,device.getAddress(), data);
            }
        }
    };

    /////OTA
    public static final int MESSAGE_OTA_FINISH = 1;
    /**
     * Message codes for otaHandler: otaStateCallback maps FINISH to state 0, FAILED to -1 and OK
     * to 1.
     */
    public static final int MESSAGE_OTA_FAILED = 2;
    public static final int MESSAGE_OTA_OK = 3;

    private Handler otaHandler;
    /**
     * Last whole percent sent to JS. It is reset to 0 for each upgrade, so only changes in the
     * percent post messages.
     */
    private int progress;

    /**
     * 设置升级路径并开始升级
     **/
    public void jLDeviceStartOta(String address,String path, UniJSCallback jsCallback) {
        // Marks the address as the current device in BleManager before the upgrade starts.
        setCurDevice(address);
        _otaJsCallback = jsCallback;
        // An earlier worker is interrupted and dropped before the new one starts.
        if (mOtaThread != null) {
            mOtaThread.signalShutdown();
            mOtaThread = null;
        }
        progress = 0;
        // The handler must exist before the worker starts, because upgrade callbacks post to
        // otaHandler.
        startOtaThread();
        mOtaThread = new XOtaThread(path);
        mOtaThread.start();
    }

    public class XOtaThread extends Thread {
        protected boolean shouldDie = false;
        private String mPath ;

        public XOtaThread(String path ){
          mPath = path;
        }
        @Override
        public void run() {

            // If an upgrade is already running, the thread ends without posting anything, so the
            // JS callback hears nothing.
            if (otaManager.isOTA()) {
                return;
            }
            otaManager.queryMandatoryUpdate(new IActionCallback<TargetInfoResponse>() {
                @Override
                public void onSuccess(TargetInfoResponse targetInfoResponse) {
                    otaManager.getBluetoothOption().setFirmwareFilePath(mPath);
                    otaManager.startOTA(otaActionCallback);
                }

                @Override
                public void onError(BaseError baseError) {

                    // A code and sub-code of 0 means no mandatory update is required, and the
                    // upgrade goes ahead anyway. Any other error posts FAILED with -1.
                    if (baseError.getCode() == 0 && baseError.getSubCode() == 0) {
                        /*无需强制升级，依然可以手动升级*/
                        otaManager.getBluetoothOption().setFirmwareFilePath(mPath);
                        otaManager.startOTA(otaActionCallback);
                    } else {
                        otaHandler.obtainMessage(MESSAGE_OTA_FAILED, -1).sendToTarget();
                    }
                }
            });

        }

        public void signalShutdown() {
            shouldDie = true;
            interrupt();
        }
    }

    /**
     * Each call starts a new HandlerThread. otaStateCallback then runs on that thread, not on the
     * UI thread.
     */
    public void startOtaThread() {
        // The previous upgrade's looper ends once its pending messages are delivered.
        if (otaHandler != null) {
            otaHandler.getLooper().quitSafely();
        }
        HandlerThread thread = new HandlerThread("JL_OTA_THREAD");
        thread.start();
        otaHandler = new Handler(thread.getLooper(), otaStateCallback);
    }

    private final Handler.Callback otaStateCallback = msg -> {
        // Unknown message codes keep state -1.
        int state = -1;
        switch (msg.what) {
            case MESSAGE_OTA_FINISH:
                state = 0;
                break;
            case MESSAGE_OTA_FAILED:
                state = -1;
                break;
            case MESSAGE_OTA_OK:
                state = 1;
                break;
        }
        // msg.obj holds the percent for OK messages and -1 for the others. For example, progress
        // 42.7 posts OK with 42, and JS gets state 1 and value 42.
        JSONObject info = Helper.makeUsbOtaData(state, (int)msg.obj);
        invokeOnUiThread(_otaJsCallback, info.toString(), true);
        return true;
    };

    private final IUpgradeCallback otaActionCallback = new IUpgradeCallback() {
        @Override
        public void onStartOTA() {
        }

        @Override
        public void onNeedReconnect(String address, boolean isNewReconnectWay) {
        }

        @Override
        public void onProgress(int type, float progress) {
            // The cast truncates, so 42.1 and 42.9 both become 42, and only the first of them
            // posts a message.
            int percent = (int) progress;
            if (JLBleConnectionManager.this.progress != percent) {
                JLBleConnectionManager.this.progress = percent;
                otaHandler.obtainMessage(MESSAGE_OTA_OK, JLBleConnectionManager.this.progress).sendToTarget();
            }
        }

        @Override
        public void onStopOTA() {

            // Stopping is reported as state 0 with value -1.
            otaHandler.obtainMessage(MESSAGE_OTA_FINISH, -1).sendToTarget();
        }

        @Override
        public void onCancelOTA() {
            /*取消升级*/
            otaHandler.obtainMessage(MESSAGE_OTA_FAILED, -1).sendToTarget();
        }

        @Override
        public void onError(BaseError error) {

            otaHandler.obtainMessage(MESSAGE_OTA_FAILED, -1).sendToTarget();
        }
    };

    public void destroy(){

    }
    /**
     * Groups a target address, a data string and a callback in one object.
     */
    class SendCommand {
        String DeviceAddress;
        String Data;
        UniJSCallback Callback;

        SendCommand(String deviceAddress, String data, UniJSCallback callback) {
            DeviceAddress = deviceAddress;
            Data = data;
            Callback = callback;
        }
    }
}
